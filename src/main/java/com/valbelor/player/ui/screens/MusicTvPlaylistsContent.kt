/*
 * Builds TV cards for community playlists, shown as a titled horizontal row, and for
 * quick-selection tracks that another lazy list can host. Both item builders read Compose State
 * snapshots of their list and of the shared player state, mark the card that holds the current
 * track, and send clicks to the view model. Content must run inside a lazy list item, and
 * quickSelectionItems inside a LazyListScope.
 */
package com.valbelor.player.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.valbelor.player.data.model.CommunityPlaylist
import com.valbelor.player.data.model.Track
import com.valbelor.player.playback.MusicPlayerState
import com.valbelor.player.ui.theme.TextPrimary
import com.valbelor.player.ui.viewmodel.MusicViewModel

class MusicTvPlaylistsContent(
    private val communityPlaylists: State<List<CommunityPlaylist>>,
    private val playerState: State<MusicPlayerState>,
    private val viewModel: MusicViewModel,
    private val quickSelections: State<List<Track>>
) {
    @Composable
    fun LazyItemScope.Content() {
        Column {
            Text(
                text = "Playlists para ti",
                fontSize = 18.sp,
                fontWeight = FontWeight.Bold,
                color = TextPrimary,
                modifier = Modifier.padding(bottom = 10.dp)
            )
            LazyRow(
                horizontalArrangement = Arrangement.spacedBy(14.dp)
            ) {
                communityPlaylistItems()
            }
        }
    }

    private fun LazyListScope.communityPlaylistItems() {
        // Reading the state once means count, key and item lambdas all index the same list
        // snapshot.
        val communityPlaylistsValue = communityPlaylists.value
        // Keys come from playlist ids, so two playlists with the same id would make the lazy row
        // throw.
        items(
            count = communityPlaylistsValue.size,
            key = { communityPlaylistsValue[it].id }
        ) { index ->
            val playlist = communityPlaylistsValue[index]
            val currentTrack = playerState.value.currentTrack
            // A playlist counts as current when any of its tracks has the current track's id.
            val isCurrent = playlist.tracks.any { it.id == currentTrack?.id }
            // A paused current playlist stays active but not playing. A click always restarts from
            // the first track with the whole playlist as the queue, so an empty playlist does
            // nothing.
            TvAlbumCard(
                title = playlist.title,
                subtitle = playlist.author,
                artworkUrl = playlist.coverUrls.firstOrNull().orEmpty(),
                isPlaying = isCurrent && playerState.value.isPlaying,
                isCurrent = isCurrent,
                onClick = {
                    playlist.tracks.firstOrNull()?.let { viewModel.playTrack(it, playlist.tracks, false) }
                }
            )
        }
    }

    fun LazyListScope.quickSelectionItems() {
        val quickSelectionsValue = quickSelections.value
        // The contentType of null puts every quick-selection card in one content type.
        items(
            count = quickSelectionsValue.size,
            key = { quickSelectionsValue[it].id },
            contentType = { null }
        ) { index ->
            val track = quickSelectionsValue[index]
            val currentTrack = playerState.value.currentTrack
            // Only an exact id match marks this card current, so the click below toggles only that
            // track.
            val isCurrent = currentTrack?.id == track.id
            TvAlbumCard(
                title = track.title,
                subtitle = track.artist,
                artworkUrl = track.artworkUrl,
                isPlaying = isCurrent && playerState.value.isPlaying,
                isCurrent = isCurrent,
                onClick = {
                    // The current track toggles playback; any other starts the quick selections queue at that track.
                    if (isCurrent) viewModel.togglePlayPause()
                    else viewModel.playTrack(track, quickSelections.value, false)
                }
            )
        }
    }
}
