/*
 * Plays one track with a given list as the playback queue.
 */
package com.valbelor.player.ui.screens

import android.util.Log

import com.valbelor.player.data.model.Track
import com.valbelor.player.ui.viewmodel.MusicViewModel

internal class PlayTrackAction(
    private val viewModel: MusicViewModel,
    private val track: Track,
    private val favorites: List<Track>
) : () -> Unit {
    override fun invoke() {
        try {
            // Any Exception is logged under the tag FavoritesScreen with its message and then
            // dropped, so the caller never sees it.
            viewModel.playTrack(track, favorites, false)
        } catch (e: Exception) {
            Log.e("FavoritesScreen", "Error playing: ${e.message}")
        }
    }
}
