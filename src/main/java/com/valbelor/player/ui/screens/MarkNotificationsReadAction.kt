/*
 * Click action that marks notifications as read through the view model, then closes the
 * notifications dialog by setting its shared flag to false.
 */
package com.valbelor.player.ui.screens

import androidx.compose.runtime.MutableState
import com.valbelor.player.ui.viewmodel.MusicViewModel

internal class MarkNotificationsReadAction(
    private val viewModel: MusicViewModel,
    private val showNotificationsDialogState: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        viewModel.markNotificationsAsRead()
        showNotificationsDialogState.value = false
    }
}
