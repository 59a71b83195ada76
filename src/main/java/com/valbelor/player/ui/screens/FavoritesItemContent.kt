/*
 * Renders one row of the lazy favorites list. The flags come from the shared player and download
 * states, as in FavoritesPlaylistItemContent. Here the queue is the favorites list, and the
 * favorite toggle goes through ToggleFavoriteAction, which also shows a message. Only the action
 * callback is remembered; the play and toggle actions are rebuilt on every run of the row.
 */
package com.valbelor.player.ui.screens

import android.content.Context

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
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
) : (LazyItemScope, Int, Composer, Int) -> Unit {
    final override operator fun invoke(scope: LazyItemScope, index: Int, composer: Composer, changed: Int) {
        sourceInformation(composer, "C183@8439L26:LazyDsl.kt#428nma")
        var dirty = changed
        // Bits 1-3 record whether scope changed: 4 means changed and 2 means same, and the
        // composer is asked only when the caller left them at zero.
        if ((changed and 14) == 0) {
            dirty = dirty or if (composer.changed(scope)) 4 else 2
        }
        // Bits 4-6 hold the same answer for index, as 32 or 16. The body is skipped only when
        // dirty masked by 731 equals 146 and the composer allows skipping.
        if ((changed and 112) == 0) {
            dirty = dirty or if (composer.changed(index)) 32 else 16
        }
        // Recompose unless neither scope nor index changed and the composer may skip
        if ((dirty and 731) != 146 || !composer.skipping) {
            if (isTraceInProgress()) {
                traceEventStart(-1091073711, dirty, -1, "androidx.compose.foundation.lazy.itemsIndexed.<anonymous> (LazyDsl.kt:183)")
            }
            // Throws for an index outside items, so the caller's item count must come from this
            // list.
            val track = items[index]
            composer.startReplaceableGroup(1425090486)
            val isPlaying: Boolean = playerState.value.currentTrack?.id == track.id
            val isCurrentlyPlaying: Boolean = playerState.value.isPlaying
            // The download check is a linear scan of downloadedTracks by id for each row.
            val isDownloaded = downloadedTracks.any { download -> download.id == track.id }
            // True whenever the progress map has any entry for this track id, whatever its value.
            val downloadProgress2: Boolean = downloadProgress.value.containsKey(track.id)
            // These actions are not remembered, so TrackListItem receives new instances on every
            // recomposition of the row.
            val onClick = PlayTrackAction(viewModel, track, favorites)
            val onToggleFavorite = ToggleFavoriteAction(viewModel, track, context)
            // The track is the only input checked here, so a row keeps its SetActionTrackAction
            // until a different track occupies it.
            composer.startReplaceableGroup(323105630)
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
                onClick,
                onToggleFavorite,
                Modifier,
                isDownloaded,
                downloadProgress2,
                onAction
            )
            // This closes the group opened before the flags were read; each start must be paired
            // with an end.
            composer.endReplaceableGroup()
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        } else {
            composer.skipToGroupEnd()
        }
    }
}
