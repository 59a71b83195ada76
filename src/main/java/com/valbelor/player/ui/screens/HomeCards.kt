/*
 * The cards the home screen's sections draw: the quick-access tile, the square track card of the
 * daily discoveries and forgotten favorites, the featured community playlist, the community
 * carousel card, the album card and the playlists chip. Each card only draws what it is given and
 * reports taps through its callbacks; the sections decide what a tap plays.
 */
package com.valbelor.player.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Equalizer
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.PlaylistPlay
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import com.valbelor.player.NavTab
import com.valbelor.player.data.model.AlbumItem
import com.valbelor.player.data.model.CommunityPlaylist
import com.valbelor.player.data.model.Playlist
import com.valbelor.player.data.model.QuickAccessItem
import com.valbelor.player.data.model.Track
import com.valbelor.player.ui.components.TrackListItem
import com.valbelor.player.ui.theme.darkCard
import com.valbelor.player.ui.theme.darkCardElevated
import com.valbelor.player.ui.theme.primaryNeon
import com.valbelor.player.ui.theme.secondaryNeon
import com.valbelor.player.ui.theme.textMuted
import com.valbelor.player.ui.theme.textPrimary
import com.valbelor.player.ui.theme.textSecondary
import com.valbelor.player.ui.viewmodel.MusicViewModel

/** One tile of the quick-access grid: small cover and the item's display name. */
@Composable
internal fun QuickAccessCard(
    item: QuickAccessItem,
    isPlaying: Boolean,
    onClick: () -> Unit,
    modifier: Modifier = Modifier
) {
    // The tile holding the current track gets a primaryNeon border and an equalizer mark.
    Row(
        modifier = modifier
            .height(52.dp)
            .clip(RoundedCornerShape(8.dp))
            .background(darkCard)
            .border(1.dp, if (isPlaying) primaryNeon else Color.Transparent, RoundedCornerShape(8.dp))
            .clickable(onClick = onClick),
        verticalAlignment = Alignment.CenterVertically
    ) {
        AsyncImage(
            model = item.track.artworkUrl,
            contentDescription = null,
            modifier = Modifier.size(52.dp).background(darkCardElevated),
            contentScale = ContentScale.Crop
        )
        Text(
            text = item.displayName,
            modifier = Modifier.weight(1f).padding(horizontal = 8.dp),
            color = if (isPlaying) primaryNeon else textPrimary,
            fontSize = 12.sp,
            fontWeight = FontWeight.SemiBold,
            maxLines = 2,
            overflow = TextOverflow.Ellipsis
        )
        if (isPlaying) {
            Icon(Icons.Filled.Equalizer, contentDescription = "Sonando", tint = primaryNeon, modifier = Modifier.padding(end = 6.dp).size(16.dp))
        }
    }
}

/**
 * Square cover with title and subtitle below. [active] dims the cover and marks it, showing an
 * equalizer while [isPlaying] and a play arrow while paused.
 */
@Composable
internal fun MusicCard(
    title: String,
    subtitle: String,
    imageUrl: String,
    modifier: Modifier = Modifier,
    active: Boolean = false,
    isPlaying: Boolean = false,
    onClick: () -> Unit
) {
    Column(modifier = modifier.clickable(onClick = onClick)) {
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .aspectRatio(1f)
                .clip(RoundedCornerShape(12.dp))
                .background(darkCardElevated),
            contentAlignment = Alignment.Center
        ) {
            if (imageUrl.isNotBlank()) {
                AsyncImage(model = imageUrl, contentDescription = title, modifier = Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
            }
            if (active) {
                Box(Modifier.fillMaxSize().background(Color.Black.copy(alpha = 0.5f)), contentAlignment = Alignment.Center) {
                    Icon(
                        if (isPlaying) Icons.Filled.Equalizer else Icons.Filled.PlayArrow,
                        contentDescription = if (isPlaying) "Sonando" else "En pausa",
                        tint = primaryNeon,
                        modifier = Modifier.size(36.dp)
                    )
                }
            }
        }
        Spacer(Modifier.height(6.dp))
        Text(title, color = if (active) primaryNeon else textPrimary, fontSize = 14.sp, fontWeight = FontWeight.SemiBold, maxLines = 1, overflow = TextOverflow.Ellipsis)
        Text(subtitle, color = textSecondary, fontSize = 12.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
    }
}

/**
 * The featured community playlist: cover, title, author and stats with a play-all button, then its
 * tracks. A track row plays it ([onPlayTrack]); its options button hands it to [onActionTrack].
 */
@Composable
internal fun FeaturedCommunityCard(
    playlist: CommunityPlaylist,
    onPlayFeatured: () -> Unit,
    onPlayTrack: (Track) -> Unit,
    onActionTrack: (Track) -> Unit
) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(16.dp))
            .background(darkCard)
            .padding(vertical = 12.dp)
    ) {
        Row(modifier = Modifier.padding(horizontal = 12.dp), verticalAlignment = Alignment.CenterVertically) {
            AsyncImage(
                model = playlist.coverUrls.firstOrNull().orEmpty(),
                contentDescription = null,
                modifier = Modifier.size(64.dp).clip(RoundedCornerShape(10.dp)).background(darkCardElevated),
                contentScale = ContentScale.Crop
            )
            Spacer(Modifier.width(12.dp))
            Column(Modifier.weight(1f)) {
                Text(playlist.title, color = textPrimary, fontSize = 16.sp, fontWeight = FontWeight.Bold, maxLines = 2, overflow = TextOverflow.Ellipsis)
                Text(playlist.author, color = secondaryNeon, fontSize = 12.sp, maxLines = 1)
                Text(playlist.stats, color = textMuted, fontSize = 11.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
            }
            IconButton(
                onClick = onPlayFeatured,
                modifier = Modifier.size(44.dp).clip(CircleShape).background(primaryNeon)
            ) {
                Icon(Icons.Filled.PlayArrow, contentDescription = "Reproducir playlist", tint = Color.White)
            }
        }
        Spacer(Modifier.height(8.dp))
        for (track in playlist.tracks) {
            TrackListItem(
                track = track,
                isPlaying = false,
                isCurrentlyPlaying = false,
                onPlayClick = { onPlayTrack(track) },
                isDownloaded = false,
                isDownloading = false,
                onMoreClick = { onActionTrack(track) }
            )
        }
    }
}

/** A community playlist in the carousel: its first cover, title and author. */
@Composable
internal fun CommunityPlaylistCarouselCard(
    playlist: CommunityPlaylist,
    onClick: () -> Unit
) {
    MusicCard(
        title = playlist.title,
        subtitle = "${playlist.author} • ${playlist.tracks.size} canciones",
        imageUrl = playlist.coverUrls.firstOrNull().orEmpty(),
        modifier = Modifier.width(160.dp),
        onClick = onClick
    )
}

/**
 * An album of "Álbumes para ti". Catalog albums carry no tracks, so a tap plays the album's own
 * tracks when it has them, else the quick selections by the album's artist, else the quick
 * selections as they stand.
 */
@Composable
internal fun HomeAlbumCard(
    album: AlbumItem,
    viewModel: MusicViewModel,
    quickSelections: List<Track>,
    modifier: Modifier = Modifier
) {
    MusicCard(
        title = album.title,
        subtitle = album.artist,
        imageUrl = album.artworkUrl,
        modifier = modifier
    ) {
        val queue = album.tracks.ifEmpty { quickSelections.filter { it.artist == album.artist }.ifEmpty { quickSelections } }
        queue.firstOrNull()?.let { viewModel.playTrack(it, queue, false) }
    }
}

/** The "Mis Playlists (n)" chip of the chips row; a tap opens the library tab. */
@Composable
internal fun PlaylistsChip(
    onNavigateToTab: (NavTab) -> Unit,
    playlistsState: State<List<Playlist>>
) {
    Row(
        modifier = Modifier
            .clip(RoundedCornerShape(20.dp))
            .background(darkCard)
            .border(width = 1.dp, color = primaryNeon.copy(alpha = 0.6f), shape = RoundedCornerShape(20.dp))
            .clickable(onClick = homeOpenLibraryAction(onNavigateToTab))
            .padding(vertical = 7.dp, horizontal = 12.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Icon(Icons.Default.PlaylistPlay, contentDescription = null, modifier = Modifier.size(15.dp), tint = primaryNeon)
        Spacer(modifier = Modifier.width(4.dp))
        Text(
            text = "Mis Playlists (${playlistsState.value.size})",
            color = textPrimary,
            fontSize = 12.5.sp,
            fontWeight = FontWeight.SemiBold
        )
    }
}
