/*
 * Plays one tapped track from the featured playlist. The queue is the playlist's track list, read
 * from state when the tap happens rather than when the action was built.
 */
package com.valbelor.player.ui.screens

import androidx.compose.runtime.State
import com.valbelor.player.data.model.CommunityPlaylist
import com.valbelor.player.data.model.Track
import com.valbelor.player.ui.viewmodel.MusicViewModel

internal class PlayFeaturedTrackAction(
    private val viewModel: MusicViewModel,
    private val featuredState: State<CommunityPlaylist>
) : (Track) -> Unit {
    override fun invoke(track: Track) {
        viewModel.playTrack(track, featuredState.value.tracks, false)
    }
}
