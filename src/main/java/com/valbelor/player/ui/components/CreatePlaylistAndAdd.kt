/*
 * A zero-argument callback that turns the name draft held in shared Compose state into a new
 * playlist holding the given track, then closes both the create dialog and the selector.
 */
package com.valbelor.player.ui.components

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import com.valbelor.player.data.model.Track
import com.valbelor.player.ui.viewmodel.MusicViewModel

/**
 * Si el nombre no está en blanco, crea la playlist, añade la canción,
 * cierra el diálogo de creación y descarta el selector.
 */
internal class CreatePlaylistAndAdd(
    private val viewModel: MusicViewModel,
    private val track: Track,
    private val context: Context,
    private val onDismiss: () -> Unit,
    private val newPlaylistNameState: MutableState<String>,
    private val showCreateDialogState: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        // A blank or whitespace-only name does nothing, so the dialog stays open with its draft.
        if (newPlaylistNameState.value.isNotBlank()) {
            // Trimming means a draft of "  Rock " is passed as "Rock"; the returned playlist's id
            // is needed by the next call.
            val nueva = viewModel.createPlaylist(newPlaylistNameState.value.trim())
            viewModel.addTrackToPlaylist(nueva.id, track)
            Toast.makeText(context, "Agregada a \"${nueva.name}\"", Toast.LENGTH_SHORT).show()
            showCreateDialogState.value = false
            onDismiss()
        }
    }
}
