/*
 * Fills a lazy list with the Now Playing queue: a divider label, an optional loading row, one row
 * per filtered track and a 32 dp bottom spacer. The class is itself a function on LazyListScope,
 * so a lazy list can take an instance as its content builder. It reads player, favorite and
 * download state from the held State objects on each call. Row taps write to shared mutable state
 * (the pending video start position and the action-sheet track) and forward playback and favorite
 * changes to the view model.
 */
package com.valbelor.player.ui.screens

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.valbelor.player.data.model.Track
import com.valbelor.player.playback.MusicPlayerState
import com.valbelor.player.ui.components.TrackListItem
import com.valbelor.player.ui.components.VideoPlayerUiState
import com.valbelor.player.ui.theme.secondaryNeon
import com.valbelor.player.ui.theme.textMuted
import com.valbelor.player.ui.viewmodel.MusicViewModel

/** Scrollable portion of Now Playing: queue divider, track list, footer spacer. */
internal class NowPlayingQueueContent(
    private val filteredTracks: List<Track>,
    private val isLoadingRelated: State<Boolean>,
    private val relatedTracks: State<List<Track>>,
    private val isVideoMode: MutableState<Boolean>,
    private val videoState: State<VideoPlayerUiState>,
    private val playerState: State<MusicPlayerState>,
    private val currentTrack: Track,
    private val favoriteTracks: State<List<Track>>,
    private val downloadedTracks: State<List<Track>>,
    private val downloadProgress: State<Map<String, Float>>,
    private val viewModel: MusicViewModel,
    private val pendingVideoStartPosMs: MutableLongState,
    private val trackForActionSheet: MutableState<Track?>
) : (LazyListScope) -> Unit {

    override fun invoke(scope: LazyListScope) {
        scope.item(key = "queue_divider_label") { NowPlayingQueueDividerLabel() }

        // The loading row shows only while related tracks are being fetched and none have arrived;
        // once any exist it is dropped.
        if (isLoadingRelated.value && relatedTracks.value.isEmpty()) {
            scope.item(key = "loading_related") { NowPlayingLoadingRelatedItem() }
        }

        // Read once per call so every row shares one playing flag, taken from the video player in
        // video mode and from the audio player otherwise.
        val queueActivePlaying = if (isVideoMode.value) videoState.value.isPlaying else playerState.value.isPlaying
        scope.items(filteredTracks, key = { it.id }) { track ->
            val isFavorite = favoriteTracks.value.any { it.id == track.id }
            val isDownloaded = downloadedTracks.value.any { it.id == track.id }
            // Any progress entry marks a track as downloading, whatever its value.
            val isDownloading = downloadProgress.value.containsKey(track.id)
            val isCurrent = track.id == currentTrack.id
            // The copy carries the favorite flag worked out above rather than the one stored on
            // the track.
            val trackWithFavorite = track.copy(isFavorite = isFavorite)
            val isCurrentPlaying = isCurrent && queueActivePlaying
            // Tapping the current track does nothing; any other track resets the pending video
            // start to 0 and plays from the mix, passing true in audio mode.
            val onPlay: () -> Unit = { if (!isCurrent) { pendingVideoStartPosMs.longValue = 0L; viewModel.playFromMix(track, !isVideoMode.value) } }
            val onToggleFavorite: () -> Unit = { viewModel.toggleFavorite(track) }
            // Remembered per track so the row keeps the same lambda across recompositions, unlike
            // the other two handlers.
            val onMoreClick = remember(track) { { trackForActionSheet.value = track } }
            TrackListItem(
                track = trackWithFavorite,
                isPlaying = isCurrent,
                isCurrentlyPlaying = isCurrentPlaying,
                onPlayClick = onPlay,
                onFavoriteClick = onToggleFavorite,
                isDownloaded = isDownloaded,
                isDownloading = isDownloading,
                onMoreClick = onMoreClick
            )
        }

        scope.item(key = "bottom_spacer") { Spacer(modifier = Modifier.height(32.dp)) }
    }
}

/** Filas de la cola del mix: [NowPlayingQueueContent] aplicado a esta lista. */
internal fun LazyListScope.relatedTrackItems(
    displayedTracks: List<Track>,
    isLoadingRelated: State<Boolean>,
    relatedTracks: State<List<Track>>,
    isVideoMode: MutableState<Boolean>,
    videoState: State<VideoPlayerUiState>,
    playerState: State<MusicPlayerState>,
    track: Track,
    favoriteTracks: State<List<Track>>,
    downloadedTracks: State<List<Track>>,
    downloadProgress: State<Map<String, Float>>,
    viewModel: MusicViewModel,
    pendingVideoStartPosMs: MutableLongState,
    trackForActionSheet: MutableState<Track?>
) = NowPlayingQueueContent(
    displayedTracks, isLoadingRelated, relatedTracks, isVideoMode, videoState, playerState, track,
    favoriteTracks, downloadedTracks, downloadProgress, viewModel, pendingVideoStartPosMs, trackForActionSheet
).invoke(this)

/** Rótulo sobre las canciones que siguen en el mix. */
@Composable
internal fun NowPlayingQueueDividerLabel() {
    Text(
        text = "A continuación",
        modifier = Modifier.padding(horizontal = 8.dp, vertical = 6.dp),
        color = textMuted,
        fontSize = 12.sp,
        fontWeight = FontWeight.SemiBold
    )
}

/** Fila de carga mientras llegan las canciones relacionadas. */
@Composable
internal fun NowPlayingLoadingRelatedItem() {
    Row(
        modifier = Modifier.fillMaxWidth().padding(16.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        CircularProgressIndicator(modifier = Modifier.size(18.dp), color = secondaryNeon, strokeWidth = 2.dp)
        Spacer(Modifier.width(10.dp))
        Text("Buscando canciones del mix...", color = textMuted, fontSize = 13.sp)
    }
}
