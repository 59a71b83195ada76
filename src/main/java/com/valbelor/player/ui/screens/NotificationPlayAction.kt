/*
 * Click action for a single notification: it plays the notification's track, if it has one, and
 * then closes the notifications dialog.
 */
package com.valbelor.player.ui.screens

import androidx.compose.runtime.MutableState
import com.valbelor.player.ui.viewmodel.MusicNotification
import com.valbelor.player.ui.viewmodel.MusicViewModel

internal class NotificationPlayAction(
    private val notif: MusicNotification,
    private val viewModel: MusicViewModel,
    private val showNotificationsDialogState: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        // A notification without a track only closes the dialog.
        notif.track?.let { viewModel.playTrack(it) }
        showNotificationsDialogState.value = false
    }
}
