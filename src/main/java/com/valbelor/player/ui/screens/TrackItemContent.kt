/*
 * Renders one row of a lazy downloads list: the track at the given index goes to TrackListItem
 * with action objects for playing, favoriting and long-press selection, and the observed player
 * state decides whether the row is current.
 */
package com.valbelor.player.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import com.valbelor.player.data.model.Track
import com.valbelor.player.ui.components.TrackListItem
import com.valbelor.player.ui.viewmodel.MusicViewModel
import com.valbelor.player.ui.viewmodel.PlayerState

private class TrackItemContent(
    private val items: List<Track>,
    private val playerState: State<PlayerState>,
    private val viewModel: MusicViewModel,
    private val downloadedTracks: List<Track>,
    private val actionTrack: MutableState<Track?>
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(
        scope: LazyItemScope,
        index: Int
    ) {
        val track = items[index]
        TrackListItem(
            track = track,
            isPlaying = playerState.value.currentTrack?.id == track.id,
            isCurrentlyPlaying = playerState.value.isPlaying,
            onPlayClick = PlayDownloadAction(viewModel, track, downloadedTracks),
            onFavoriteClick = ToggleFavoriteAction(viewModel, track),
            isDownloaded = true,
            isDownloading = false,
            onMoreClick = remember(track) { SetActionTrackAction(track, actionTrack) }
        )
    }
}
