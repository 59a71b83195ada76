/*
 * Plays the featured playlist from its first track, with all of its tracks as the queue and false
 * as the third argument.
 */
package com.valbelor.player.ui.screens

import androidx.compose.runtime.State
import com.valbelor.player.data.model.CommunityPlaylist
import com.valbelor.player.ui.viewmodel.MusicViewModel

internal class PlayFeaturedPlaylistAction(
    private val viewModel: MusicViewModel,
    private val featuredState: State<CommunityPlaylist>
) : () -> Unit {
    override fun invoke() {
        // An empty playlist does nothing, so first() can never throw NoSuchElementException.
        if (featuredState.value.tracks.isNotEmpty()) {
            viewModel.playTrack(featuredState.value.tracks.first(), featuredState.value.tracks, false)
        }
    }
}
