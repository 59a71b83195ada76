/*
 * The home sections of the TV layout. MusicTvScreen composes each one inside an item of its
 * LazyColumn and hands it plain values; a section turns them into the State objects its row
 * builders read (rememberUpdatedState), so a new value recomposes the row that shows it. Every
 * card is a TvAlbumCard, whose tvFocusable runs the card's action on a DPAD select or a tap.
 */
package com.valbelor.player.ui.screens

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.valbelor.player.data.model.CommunityPlaylist
import com.valbelor.player.data.model.QuickAccessItem
import com.valbelor.player.data.model.Track
import com.valbelor.player.playback.MusicPlayerState
import com.valbelor.player.ui.theme.TextPrimary
import com.valbelor.player.ui.viewmodel.MusicViewModel

/** The mood pills; a null [selectedChip] highlights none. */
@Composable
internal fun LazyItemScope.moodChipsSection(
    chips: List<String>,
    selectedChip: String?,
    viewModel: MusicViewModel
) {
    val selected = rememberUpdatedState(selectedChip)
    with(MoodChipsRowItem(chips, selected, viewModel)) { Content() }
}

/** "Accesos directos": the current card toggles play/pause, any other plays its track. */
@Composable
internal fun LazyItemScope.quickAccessSection(
    tracks: List<QuickAccessItem>,
    playerState: MusicPlayerState,
    viewModel: MusicViewModel
) {
    Column {
        TvSectionTitle("Accesos directos")
        LazyRow(horizontalArrangement = Arrangement.spacedBy(14.dp)) {
            items(tracks, key = QuickAccessItemIdSelector) { item ->
                val isCurrent = playerState.currentTrack?.id == item.track.id
                TvAlbumCard(
                    title = item.displayName,
                    subtitle = item.track.artist,
                    artworkUrl = item.track.artworkUrl,
                    isPlaying = isCurrent && playerState.isPlaying,
                    isCurrent = isCurrent,
                    onClick = QuickAccessItemPlayAction(isCurrent, viewModel, item)
                )
            }
        }
    }
}

/** "Descubrimientos diarios", played with the section as the queue. */
@Composable
internal fun LazyItemScope.dailyDiscoverySection(
    tracks: List<Track>,
    playerState: MusicPlayerState,
    viewModel: MusicViewModel
) {
    val playerStateState = rememberUpdatedState(playerState)
    val tracksState = rememberUpdatedState(tracks)
    Column {
        TvSectionTitle("Descubrimientos diarios")
        LazyRow(horizontalArrangement = Arrangement.spacedBy(14.dp)) {
            items(
                count = tracks.size,
                key = { index -> tracks[index].id },
                itemContent = tvTrackItem(tracks, playerStateState, viewModel, tracksState)
            )
        }
    }
}

/** "Playlists para ti": the community playlists, each played from its first track. */
@Composable
internal fun LazyItemScope.communityPlaylistsSection(
    playlists: List<CommunityPlaylist>,
    playerState: MusicPlayerState,
    viewModel: MusicViewModel
) {
    val content = MusicTvPlaylistsContent(
        rememberUpdatedState(playlists), rememberUpdatedState(playerState), viewModel, rememberUpdatedState(emptyList())
    )
    with(content) { Content() }
}

/** "Selecciones rápidas": the current card toggles play/pause, any other plays the selections. */
@Composable
internal fun LazyItemScope.quickSelectionsSection(
    tracks: List<Track>,
    playerState: MusicPlayerState,
    viewModel: MusicViewModel
) {
    val content = MusicTvPlaylistsContent(
        rememberUpdatedState(emptyList()), rememberUpdatedState(playerState), viewModel, rememberUpdatedState(tracks)
    )
    Column {
        TvSectionTitle("Selecciones rápidas")
        LazyRow(horizontalArrangement = Arrangement.spacedBy(14.dp)) {
            with(content) { quickSelectionItems() }
        }
    }
}

/** Room below the last section, so it clears the player bar when scrolled to the end. */
@Composable
internal fun LazyItemScope.trailingItem() {
    Spacer(Modifier.height(24.dp))
}

@Composable
private fun TvSectionTitle(title: String) {
    Text(
        text = title,
        fontSize = 18.sp,
        fontWeight = FontWeight.Bold,
        color = TextPrimary,
        modifier = Modifier.padding(bottom = 10.dp)
    )
}
