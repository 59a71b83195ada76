/*
 * Renders one row of a lazy list of a playlist's favorite tracks. It reads the track at the given
 * index, derives its flags from the shared player and download states, and passes them with three
 * callbacks to TrackListItem. Play uses the playlist's tracks as the queue, favorite toggles the
 * track, and the action button writes the track into actionTrack.
 */
package com.valbelor.player.ui.screens

import android.util.Log

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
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
) : (LazyItemScope, Int, Composer, Int) -> Unit {
    final override operator fun invoke(scope: LazyItemScope, index: Int, composer: Composer, changed: Int) {
        sourceInformation(composer, "C183@8439L26:LazyDsl.kt#428nma")
        var dirty = changed
        // When the caller left bits 1-3 of changed at zero, the composer is asked whether scope
        // changed, and the answer is recorded as 4 (changed) or 2 (same).
        if ((changed and 14) == 0) {
            dirty = dirty or if (composer.changed(scope)) 4 else 2
        }
        // The same check is done for index in bits 4-6. For example, changed = 128 with both
        // unchanged gives dirty 146, which allows the skip below.
        if ((changed and 112) == 0) {
            dirty = dirty or if (composer.changed(index)) 32 else 16
        }
        // Recompose unless neither scope nor index changed and the composer may skip
        if ((dirty and 731) != 146 || !composer.skipping) {
            if (isTraceInProgress()) {
                traceEventStart(-1091073711, dirty, -1, "androidx.compose.foundation.lazy.itemsIndexed.<anonymous> (LazyDsl.kt:183)")
            }
            // An index outside items throws, so items must be the same list that sets the item
            // count and keys.
            val track = items[index]
            composer.startReplaceableGroup(1418545363)
            // isPlaying means this row holds the current track, while isCurrentlyPlaying is the
            // player's global flag.
            val isPlaying: Boolean = playerState.value.currentTrack?.id == track.id
            val isCurrentlyPlaying: Boolean = playerState.value.isPlaying
            val isDownloaded = downloadedTracks.any { download -> download.id == track.id }
            val downloadProgress2: Boolean = downloadProgress.value.containsKey(track.id)
            // The action callback is rebuilt only when the track changes or nothing is stored yet,
            // so the same track keeps the same instance.
            composer.startReplaceableGroup(322882686)
            val tmp = composer.changed(track)
            var tmpRemember = composer.rememberedValue()
            if (tmp || tmpRemember === Composer.Empty) {
                tmpRemember = SetActionTrackAction(track, actionTrack)
                composer.updateRememberedValue(tmpRemember)
            }
            @Suppress("UNCHECKED_CAST")
            val onAction = tmpRemember as () -> Unit
            composer.endReplaceableGroup()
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
                downloadProgress2,
                onAction
            )
            composer.endReplaceableGroup()
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        } else {
            composer.skipToGroupEnd()
        }
    }
}
