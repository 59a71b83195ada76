/*
 * Plays one community playlist from its first track, with all its tracks as the queue. An empty
 * playlist does nothing.
 */
package com.valbelor.player.ui.screens

import com.valbelor.player.data.model.CommunityPlaylist
import com.valbelor.player.ui.viewmodel.MusicViewModel

internal class PlayPlaylistAction(
    private val playlist: CommunityPlaylist,
    private val viewModel: MusicViewModel
) : () -> Unit {
    override fun invoke() {
        if (playlist.tracks.isNotEmpty()) {
            viewModel.playTrack(playlist.tracks.first(), playlist.tracks, false)
        }
    }
}
