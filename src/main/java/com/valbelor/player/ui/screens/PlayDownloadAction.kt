/*
 * Starts playback of one downloaded track and passes the whole downloaded list along with it.
 */
package com.valbelor.player.ui.screens

import android.util.Log
import com.valbelor.player.data.model.Track
import com.valbelor.player.ui.viewmodel.MusicViewModel

internal class PlayDownloadAction(
    private val viewModel: MusicViewModel,
    private val track: Track,
    private val downloadedTracks: List<Track>
) : () -> Unit {
    override fun invoke() {
        // An exception from the view model is logged under the FavoritesScreen tag instead of
        // propagating to the click handler.
        try {
            viewModel.playTrack(track, downloadedTracks, false)
        } catch (e: Exception) {
            Log.e("FavoritesScreen", "Error playing download: ${e.message}")
        }
    }

}
