/*
 * Click handler for one playlist row that either warns about a duplicate or adds the track and
 * closes the selector.
 */
package com.valbelor.player.ui.components

import android.content.Context
import android.widget.Toast
import com.valbelor.player.data.model.Playlist
import com.valbelor.player.data.model.Track
import com.valbelor.player.ui.viewmodel.MusicViewModel

/**
 * Al pulsar una playlist: si ya contiene la canción muestra un aviso; si no,
 * la agrega, muestra una confirmación y cierra el selector.
 */
internal class AddTrackToPlaylistAction(
    private val isAlreadyIn: Boolean,
    private val context: Context,
    private val playlist: Playlist,
    private val viewModel: MusicViewModel,
    private val track: Track,
    private val onDismiss: () -> Unit
) : () -> Unit {
    override fun invoke() {
        // isAlreadyIn is captured when the handler is built, so it reflects the playlist contents
        // at that moment, not at click time.
        if (isAlreadyIn) {
            Toast.makeText(context, "Esta canción ya está en ${playlist.name}", Toast.LENGTH_SHORT).show()
        } else {
            viewModel.addTrackToPlaylist(playlist.id, track)
            Toast.makeText(context, "Agregada a ${playlist.name}", Toast.LENGTH_SHORT).show()
            // Only the add path dismisses; after a duplicate warning the selector stays open so
            // another playlist can be chosen.
            onDismiss()
        }
    }
}
