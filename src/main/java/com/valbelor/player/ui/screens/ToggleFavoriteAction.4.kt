/*
 * An action that flips a track's favorite status through the view model and then shows a short
 * toast that confirms the result.
 */
package com.valbelor.player.ui.screens

import android.content.Context
import android.widget.Toast
import com.valbelor.player.data.model.Track
import com.valbelor.player.ui.viewmodel.MusicViewModel

private class ToggleFavoriteAction(
    private val viewModel: MusicViewModel,
    private val track: Track,
    private val context: Context,
) : () -> Unit {
    override fun invoke() {
        // toggleFavorite returns the new state. True means the track is now a favorite, which
        // picks the "added" message.
        val isFav = viewModel.toggleFavorite(track)
        val msg = if (isFav) "Añadida a canciones que te gustan" else "Eliminada de canciones que te gustan"
        Toast.makeText(context, msg, Toast.LENGTH_SHORT).show()
    }
}
