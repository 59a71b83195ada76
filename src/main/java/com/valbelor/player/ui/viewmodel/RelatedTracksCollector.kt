/*
 * Keeps the view model's related-tracks list in step with each player state, acting only once per
 * track id. In artist-mix mode it shows the tracks after the current one and asks for more when
 * two or fewer remain. In regular mode it shows the rest of the playlist. Otherwise it makes the
 * current track the mix seed and loads fresh related tracks.
 */
package com.valbelor.player.ui.viewmodel

import com.valbelor.player.playback.MusicPlayerState
import kotlinx.coroutines.flow.FlowCollector

internal class RelatedTracksCollector(private val viewModel: MusicViewModel) : FlowCollector<MusicPlayerState> {
    override suspend fun emit(value: MusicPlayerState) {
        val state = value
        val current = state.currentTrack
        // The id is recorded right away, so repeated emissions for the same track do not reload
        // anything.
        if (current != null && current.id != viewModel.lastLoadedRelatedTrackId) {
            viewModel.lastLoadedRelatedTrackId = current.id
            
            // Detect artist mix: track from active mix, or track is in current playlist
            val isFromMix = current.id in viewModel.activeMixTrackIds ||
                            state.currentPlaylist.any { it.id == current.id }
            
            // Only exclude tracks already played (before current index) — keep all future tracks
            val currentIdx = state.currentPlaylist.indexOfFirst { it.id == current.id }
            // Example: in a 10-track playlist with the current track at index 7, 2 tracks remain;
            // a track not in the playlist counts as 0.
            val remaining = if (currentIdx >= 0) state.currentPlaylist.size - currentIdx - 1 else 0
            
            if (isFromMix && viewModel.isArtistMixMode) {
                // Update related = remaining mix tracks
                if (currentIdx >= 0) {
                    val upcoming = state.currentPlaylist.drop(currentIdx + 1)
                    if (upcoming.isNotEmpty()) viewModel._relatedTracks.value = upcoming
                }
                // Append more when running low
                if (remaining <= 2 && !viewModel._isLoadingRelated.value) {
                    val seed = viewModel._mixSeedTrack.value ?: current
                    viewModel.appendMoreRelatedTracks(seed)
                }
            } else if (remaining > 0 && !viewModel.isArtistMixMode) {
                // Regular (non-mix) mode: show remaining playlist tracks
                viewModel._relatedTracks.value = state.currentPlaylist.drop(currentIdx + 1)
            } else {
                // No remaining tracks in queue / or mix-from-scratch → load fresh related
                // Capture this track as mix seed and resolve artist name
                viewModel._mixSeedTrack.value = current
                viewModel._mixArtistName.value = viewModel.repository.resolveArtistForMix(current)
                viewModel.loadRelatedTracks(current)
            }
        }
    }
}
