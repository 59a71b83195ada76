/*
 * Adds one lazy-list item per community playlist, each shown as an album card with its track count
 * and first cover. Tapping the playlist that holds the current track toggles play and pause.
 * Tapping any other playlist starts its first track, with the playlist as the queue.
 */
package com.valbelor.player.ui.screens

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.runtime.State
import com.valbelor.player.data.model.CommunityPlaylist
import com.valbelor.player.playback.MusicPlayerState
import com.valbelor.player.ui.viewmodel.MusicViewModel

fun LazyListScope.CommunityPlaylistsRow(
    communityPlaylists: State<List<CommunityPlaylist>>,
    playerState: State<MusicPlayerState>,
    viewModel: MusicViewModel
) {
    items(communityPlaylists.value, key = { it.id }) { playlist ->
        // A playlist is active when it contains the track currently loaded in the player
        val isCurrentPlaylist = playlist.tracks.any { it.id == playerState.value.currentTrack?.id }
        // An empty playlist is never current and matches neither branch, so tapping it does
        // nothing.
        TvAlbumCard(
            title = playlist.title,
            subtitle = "${playlist.tracks.size} canciones",
            artworkUrl = playlist.coverUrls.firstOrNull().orEmpty(),
            isPlaying = isCurrentPlaylist && playerState.value.isPlaying,
            isCurrent = isCurrentPlaylist,
            onClick = {
                if (isCurrentPlaylist) viewModel.togglePlayPause()
                else if (playlist.tracks.isNotEmpty()) viewModel.playTrack(playlist.tracks.first(), playlist.tracks, false)
            }
        )
    }
}
