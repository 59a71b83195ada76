/*
 * Renders a titled horizontal strip of daily discovery tracks inside a lazy list item, one card
 * per track. Each card reads the shared player state to show whether it holds the current track
 * and whether that track is playing. A tap starts playback of that track with the whole discovery
 * list as the queue. The State holders are read during composition, so a new list or a player
 * change recomposes the affected cards.
 */
package com.valbelor.player.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.valbelor.player.data.model.Track
import com.valbelor.player.playback.MusicPlayerState
import com.valbelor.player.ui.theme.textPrimary
import com.valbelor.player.ui.viewmodel.MusicViewModel

@Composable
fun LazyItemScope.DailyDiscoveriesItem(
    dailyDiscoveries: State<List<Track>>,
    playerState: State<MusicPlayerState>,
    viewModel: MusicViewModel
) {
    Column {
        Text("Descubrimientos diarios", modifier = Modifier.padding(bottom = 10.dp), color = textPrimary, fontSize = 18.sp, fontWeight = FontWeight.Bold)
        // Cards are keyed by track id, so each keeps its identity when the list reorders; two
        // tracks with the same id would break the row's key uniqueness.
        LazyRow(horizontalArrangement = Arrangement.spacedBy(14.dp)) {
            val tracks = dailyDiscoveries.value
            items(tracks, key = { it.id }) { track ->
                dailyDiscoveryItem(dailyDiscoveries, playerState, viewModel, track)
            }
        }
    }
}

/**
 * Builds a 170dp card for one track, with the track's title, artist and cover.
 */
@Composable
private fun LazyItemScope.dailyDiscoveryItem(
    dailyDiscoveries: State<List<Track>>,
    playerState: State<MusicPlayerState>,
    viewModel: MusicViewModel,
    track: Track,
) {
    // With the current track loaded but paused, the card is active but not playing, because
    // isPlaying also needs the player's flag. The click reads dailyDiscoveries.value when tapped,
    // so the queue is the list as it stands then.
    MusicCard(
        title = track.title,
        subtitle = track.artist,
        imageUrl = track.artworkUrl,
        modifier = Modifier.width(170.dp),
        active = playerState.value.currentTrack?.id == track.id,
        isPlaying = playerState.value.currentTrack?.id == track.id && playerState.value.isPlaying
    ) { viewModel.playTrack(track, dailyDiscoveries.value, false) }
}
