package com.valbelor.player.ui.screens

import androidx.compose.runtime.MutableState
import com.valbelor.player.ui.viewmodel.MusicViewModel

/** Opens the notifications dialog and marks all notifications as read. */
internal fun homeMarkNotificationsAction(
    viewModel: MusicViewModel,
    showNotificationsDialog: MutableState<Boolean>
): () -> Unit = {
    showNotificationsDialog.value = true
    viewModel.markNotificationsAsRead()
}
