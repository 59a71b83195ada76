/*
 * Builds an index-based item lambda that draws tracks[index] as an album card, highlighted when it
 * is the current or playing track. Selecting the card toggles play/pause for the current track, or
 * plays the track with the dailyDiscoveries list as its queue.
 */
package com.valbelor.player.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State

import com.valbelor.player.data.model.Track
import com.valbelor.player.playback.MusicPlayerState
import com.valbelor.player.ui.viewmodel.MusicViewModel

internal fun tvTrackItem(
    tracks: List<Track>,
    playerState: State<MusicPlayerState>,
    viewModel: MusicViewModel,
    dailyDiscoveries: State<List<Track>>
): @Composable LazyItemScope.(Int) -> Unit = { index ->
    val track     = tracks[index]
    val isCurrent = playerState.value.currentTrack?.id == track.id
    TvAlbumCard(
        title      = track.title,
        subtitle   = track.artist,
        artworkUrl = track.artworkUrl,
        isPlaying  = isCurrent && playerState.value.isPlaying,
        isCurrent  = isCurrent,
        onClick    = {
            if (isCurrent) viewModel.togglePlayPause()
            else viewModel.playTrack(track, dailyDiscoveries.value, false)
        }
    )
}
