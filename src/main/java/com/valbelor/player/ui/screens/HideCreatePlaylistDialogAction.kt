/*
 * Closes the create-playlist dialog by clearing its shared visibility flag, while the typed name
 * stays.
 */
package com.valbelor.player.ui.screens

import androidx.compose.runtime.MutableState

private class HideCreatePlaylistDialogAction(
    private val showCreatePlaylistDialog: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        showCreatePlaylistDialog.value = false
    }

}
