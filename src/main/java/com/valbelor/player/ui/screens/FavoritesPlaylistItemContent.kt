/*
 * Renders one row of a lazy list of a playlist's favorite tracks. It reads the track at the given
 * index, derives its flags from the shared player and download states, and passes them with three
 * callbacks to TrackListItem. Play uses the playlist's tracks as the queue, favorite toggles the
 * track, and the action button writes the track into actionTrack.
 */
package com.valbelor.player.ui.screens

import android.util.Log

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier

import com.valbelor.player.data.model.Playlist
import com.valbelor.player.data.model.Track
import com.valbelor.player.ui.components.TrackListItem
import com.valbelor.player.ui.viewmodel.MusicViewModel

internal class FavoritesPlaylistItemContent(
    private val items: List<Track>,
    private val downloadedTracks: List<Track>,
    private val playerState: State<PlayerUiState>,
    private val downloadProgress: State<Map<String, DownloadProgress>>,
    private val viewModel: MusicViewModel,
    private val livePlaylist: Playlist?,
    private val actionTrack: MutableState<Track?>
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        with(scope) {
            // An index outside items throws, so items must be the same list that sets the item
            // count and keys.
            val track = items[index]
            // isPlaying means this row holds the current track, while isCurrentlyPlaying is the
            // player's global flag.
            val isPlaying: Boolean = playerState.value.currentTrack?.id == track.id
            val isCurrentlyPlaying: Boolean = playerState.value.isPlaying
            val isDownloaded = downloadedTracks.any { download -> download.id == track.id }
            val isDownloading: Boolean = downloadProgress.value.containsKey(track.id)
            // The action callback is rebuilt only when the track changes or nothing is stored yet,
            // so the same track keeps the same instance.
            val onAction = remember(track) { SetActionTrackAction(track, actionTrack) }
            TrackListItem(
                track,
                isPlaying,
                isCurrentlyPlaying,
                {
                    try {
                        // A null livePlaylist plays with an empty queue, and exceptions are only
                        // logged, so a failed play does not escape the click.
                        viewModel.playTrack(track, livePlaylist?.tracks ?: emptyList(), false)
                    } catch (e: Exception) {
                        Log.e("FavoritesScreen", "Error playing: ${e.message}")
                    }
                },
                {
                    // The returned favorite state is discarded here, so no message is shown.
                    viewModel.toggleFavorite(track)
                },
                Modifier,
                isDownloaded,
                isDownloading,
                onAction
            )
        }
    }
}
