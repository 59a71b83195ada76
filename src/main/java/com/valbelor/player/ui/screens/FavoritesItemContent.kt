/*
 * Renders one row of the lazy favorites list. The flags come from the shared player and download
 * states, as in FavoritesPlaylistItemContent. Here the queue is the favorites list, and the
 * favorite toggle goes through ToggleFavoriteAction, which also shows a message. Only the action
 * callback is remembered; the play and toggle actions are rebuilt on every run of the row.
 */
package com.valbelor.player.ui.screens

import android.content.Context

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier

import com.valbelor.player.data.model.Track
import com.valbelor.player.ui.components.TrackListItem
import com.valbelor.player.ui.viewmodel.MusicViewModel

internal class FavoritesItemContent(
    private val items: List<Track>,
    private val downloadedTracks: List<Track>,
    private val playerState: State<PlayerUiState>,
    private val downloadProgress: State<Map<String, DownloadProgress>>,
    private val viewModel: MusicViewModel,
    private val favorites: List<Track>,
    private val context: Context,
    private val actionTrack: MutableState<Track?>
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        with(scope) {
            // Throws for an index outside items, so the caller's item count must come from this
            // list.
            val track = items[index]
            val isPlaying: Boolean = playerState.value.currentTrack?.id == track.id
            val isCurrentlyPlaying: Boolean = playerState.value.isPlaying
            // The download check is a linear scan of downloadedTracks by id for each row.
            val isDownloaded = downloadedTracks.any { download -> download.id == track.id }
            // True whenever the progress map has any entry for this track id, whatever its value.
            val isDownloading: Boolean = downloadProgress.value.containsKey(track.id)
            // These actions are not remembered, so TrackListItem receives new instances on every
            // recomposition of the row.
            val onClick = PlayTrackAction(viewModel, track, favorites)
            val onToggleFavorite = ToggleFavoriteAction(viewModel, track, context)
            // The track is the only input checked here, so a row keeps its SetActionTrackAction
            // until a different track occupies it.
            val onAction = remember(track) { SetActionTrackAction(track, actionTrack) }
            TrackListItem(
                track,
                isPlaying,
                isCurrentlyPlaying,
                onClick,
                onToggleFavorite,
                Modifier,
                isDownloaded,
                isDownloading,
                onAction
            )
        }
    }
}
