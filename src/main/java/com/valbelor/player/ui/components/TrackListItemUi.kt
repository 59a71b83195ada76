/*
 * One track row shared by search results, library lists, home feeds and the queue sheet: artwork,
 * title and artist, the download state, a heart (or an add-to-queue button) and the options
 * button. A tap plays the track; a long press opens the same options as the button.
 */
package com.valbelor.player.ui.components

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.QueueMusic
import androidx.compose.material.icons.filled.DownloadDone
import androidx.compose.material.icons.filled.Equalizer
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.FavoriteBorder
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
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

import com.valbelor.player.data.model.Track
import com.valbelor.player.ui.theme.accentPink
import com.valbelor.player.ui.theme.darkCard
import com.valbelor.player.ui.theme.primaryNeon
import com.valbelor.player.ui.theme.secondaryNeon
import com.valbelor.player.ui.theme.textPrimary
import com.valbelor.player.ui.theme.textSecondary

/**
 * Fila de canción. [isPlaying]: esta fila tiene la canción actual; [isCurrentlyPlaying]: el
 * reproductor está sonando. El corazón sigue a track.isFavorite; las filas de inicio muestran
 * en su lugar "Añadir a la cola" ([onAddToQueue]).
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
fun TrackListItem(
    track: Track,
    isPlaying: Boolean,
    isCurrentlyPlaying: Boolean,
    onPlayClick: () -> Unit,
    onFavoriteClick: (() -> Unit)? = null,
    modifier: Modifier = Modifier,
    isDownloaded: Boolean,
    isDownloading: Boolean,
    onMoreClick: () -> Unit,
    onAddToQueue: (() -> Unit)? = null
) {
    Row(
        modifier = modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(12.dp))
            .background(if (isPlaying) primaryNeon.copy(alpha = 0.12f) else Color.Transparent)
            .combinedClickable(onLongClick = onMoreClick, onClick = onPlayClick)
            .padding(horizontal = 8.dp, vertical = 6.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Box(
            modifier = Modifier.size(48.dp).clip(RoundedCornerShape(8.dp)).background(darkCard),
            contentAlignment = Alignment.Center
        ) {
            AsyncImage(
                model = track.artworkUrl,
                contentDescription = null,
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.Crop
            )
            // The equalizer marks the current row only while the player sounds, not while paused.
            if (isPlaying && isCurrentlyPlaying) {
                Box(Modifier.fillMaxSize().background(Color.Black.copy(alpha = 0.5f)), contentAlignment = Alignment.Center) {
                    Icon(Icons.Filled.Equalizer, contentDescription = "Sonando", tint = primaryNeon, modifier = Modifier.size(22.dp))
                }
            }
        }
        Spacer(Modifier.width(12.dp))
        Column(Modifier.weight(1f)) {
            Text(
                track.title,
                color = if (isPlaying) primaryNeon else textPrimary,
                fontSize = 15.sp,
                fontWeight = if (isPlaying) FontWeight.Bold else FontWeight.Medium,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )
            Text(track.artist, color = textSecondary, fontSize = 13.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
        }
        // A running download shows the spinner even when an older copy is already stored.
        when {
            isDownloading -> CircularProgressIndicator(Modifier.size(16.dp), color = primaryNeon, strokeWidth = 2.dp)
            isDownloaded -> Icon(Icons.Filled.DownloadDone, contentDescription = "Descargada", tint = secondaryNeon, modifier = Modifier.size(18.dp))
        }
        onAddToQueue?.let {
            IconButton(onClick = it) {
                Icon(Icons.AutoMirrored.Filled.QueueMusic, contentDescription = "Añadir a la cola", tint = textSecondary)
            }
        }
        onFavoriteClick?.let {
            IconButton(onClick = it) {
                Icon(
                    if (track.isFavorite) Icons.Filled.Favorite else Icons.Filled.FavoriteBorder,
                    contentDescription = if (track.isFavorite) "Quitar de Me gusta" else "Añadir a Me gusta",
                    tint = if (track.isFavorite) accentPink else textSecondary
                )
            }
        }
        IconButton(onClick = onMoreClick, content = TrackListItemLambdas.moreOptionsIcon)
    }
}
