/*
 * Builds the content for one trending row, chosen by index. Each row reads the player, downloaded
 * and progress states as it composes, so a change in any of them recomposes it. Play starts from
 * the current trending list, and the more action stores the track in actionTrack.
 */
package com.valbelor.player.ui.screens

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.valbelor.player.data.model.Track
import com.valbelor.player.ui.components.TrackListItem
import com.valbelor.player.ui.viewmodel.MusicViewModel
import com.valbelor.player.ui.viewmodel.PlayerState

/**
 * An index past the end of items throws. isPlaying is true only when this row's id equals the
 * current track's id, while isPlaying from playerState is the same for every row. onPlayClick reads
 * trendingForYou.value at tap time, not the captured items. isDownloaded scans the whole downloaded
 * list for each row. isDownloading only checks whether a progress key exists. onMoreClick is remembered
 * per track.
 */
internal fun trendingItem(
    items: List<Track>,
    playerState: State<PlayerState>,
    downloadedTracks: State<List<Track>>,
    downloadProgress: State<Map<String, Float>>,
    viewModel: MusicViewModel,
    trendingForYou: State<List<Track>>,
    actionTrack: MutableState<Track?>,
): @Composable LazyItemScope.(Int) -> Unit = { index: Int ->
    val track = items[index]
    TrackListItem(
        track = track,
        isPlaying = playerState.value.currentTrack?.id == track.id,
        isCurrentlyPlaying = playerState.value.isPlaying,
        onPlayClick = { viewModel.playTrack(track, trendingForYou.value) },
        onAddToQueue = { viewModel.addToQueue(track) },
        modifier = Modifier.padding(horizontal = 12.dp, vertical = 2.dp),
        isDownloaded = downloadedTracks.value.any { dt -> dt.id == track.id },
        isDownloading = downloadProgress.value.containsKey(track.id),
        onMoreClick = remember(track) { { actionTrack.value = track } },
    )
}
