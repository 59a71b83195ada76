/*
 * Renders one search result row: it reads the track at the given index, derives playing and
 * download flags from shared state, and hands them with click callbacks to TrackListItem.
 */
package com.valbelor.player.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

import com.valbelor.player.data.model.Track
import com.valbelor.player.ui.components.TrackListItem
import com.valbelor.player.ui.viewmodel.MusicViewModel
import com.valbelor.player.ui.viewmodel.PlayerState

internal class SearchItemContent(
    private val items: List<Track>,
    private val playerState: State<PlayerState>,
    private val downloadedTracks: State<List<Track>>,
    private val downloadProgress: State<Map<String, Float>>,
    private val viewModel: MusicViewModel,
    private val actionTrackState: MutableState<Track?>
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val track = items[index]
        with(scope) {
            // Reading each State's value inside the composable subscribes this row to it, so the
            // row recomposes when that state changes.
            val player = playerState.value
            // A paused current track has isPlaying true but isActuallyPlaying false, since the
            // second is the player's global flag.
            val isPlaying = player.currentTrack?.id == track.id
            val isActuallyPlaying = player.isPlaying
            // Downloads are matched by id, scanning the whole list for every row.
            val isDownloaded = downloadedTracks.value.any { it.id == track.id }
            // A track counts as downloading whenever its id is a key in the map, whatever the
            // progress value.
            val isDownloading = downloadProgress.value.containsKey(track.id)

            TrackListItem(
                track = track,
                isPlaying = isPlaying,
                onPlayClick = { viewModel.playTrack(track, useArtistMix = true) },
                onFavoriteClick = { viewModel.toggleFavorite(track) },
                isDownloaded = isDownloaded,
                isDownloading = isDownloading,
                isCurrentlyPlaying = isActuallyPlaying,
                onMoreClick = { actionTrackState.value = track }
            )
        }
    }
}
