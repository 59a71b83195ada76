/*
 * Confirms a create-playlist dialog: a name with visible text goes to the view model trimmed, a
 * short toast appears, then the name is cleared and the dialog closed.
 */
package com.valbelor.player.ui.screens

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import com.valbelor.player.ui.viewmodel.MusicViewModel

private class CreatePlaylistAction(
    private val viewModel: MusicViewModel,
    private val context: Context,
    private val newPlaylistName: MutableState<String>,
    private val showCreatePlaylistDialog: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        // A blank or whitespace-only name does nothing, so the dialog stays open with its text.
        if (newPlaylistName.value.isNotBlank()) {
            viewModel.createPlaylist(
                newPlaylistName.value.trim()
            )
            Toast.makeText(
                context,
                "Playlist creada",
                Toast.LENGTH_SHORT
            ).show()
            newPlaylistName.value = ""
            showCreatePlaylistDialog.value = false
        }
    }

}
