/*
 * The mini player that sits above the tabs while a track is loaded: artwork, title and artist,
 * play/pause and the cast button. A tap anywhere else opens the full player.
 */
package com.valbelor.player.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage

import com.valbelor.player.data.model.Track
import com.valbelor.player.ui.theme.darkCard
import com.valbelor.player.ui.theme.darkCardElevated
import com.valbelor.player.ui.theme.textPrimary
import com.valbelor.player.ui.theme.textSecondary

/**
 * Mini reproductor de [track]: reproducir/pausar, abrir el reproductor completo
 * ([onOpenFullPlayer]) y transmitir a una TV ([onOpenCastSheet]).
 */
@Composable
fun MiniPlayer(
    track: Track,
    isPlaying: Boolean,
    onTogglePlayPause: () -> Unit,
    onOpenFullPlayer: () -> Unit,
    onOpenCastSheet: () -> Unit,
    modifier: Modifier = Modifier
) {
    // Order matters in this chain: the outer padding leaves a margin around the card, the clip
    // rounds both the background and the click ripple, and the inner padding insets the content
    // inside the tappable area.
    Row(
        modifier = modifier
            .fillMaxWidth()
            .padding(horizontal = 8.dp, vertical = 4.dp)
            .clip(RoundedCornerShape(14.dp))
            .background(darkCardElevated)
            .clickable(onClick = onOpenFullPlayer)
            .padding(8.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The artwork is cropped to fill a 44 dp rounded square. The darkCard background shows
        // while the image is loading or when there is none.
        AsyncImage(
            model = track.artworkUrl,
            contentDescription = null,
            modifier = Modifier.size(44.dp).clip(RoundedCornerShape(8.dp)).background(darkCard),
            contentScale = ContentScale.Crop
        )
        Spacer(Modifier.width(10.dp))
        // The weight gives the text column the space left between the artwork and the buttons, so
        // a long title or artist is cut with an ellipsis instead of pushing the buttons out.
        Column(Modifier.weight(1f)) {
            Text(track.title, color = textPrimary, fontSize = 14.sp, fontWeight = FontWeight.Bold, maxLines = 1, overflow = TextOverflow.Ellipsis)
            Text(track.artist, color = textSecondary, fontSize = 12.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
        }
        // Each IconButton handles its own tap, so casting or play/pause does not also trigger the
        // row's onOpenFullPlayer.
        IconButton(onClick = onOpenCastSheet, content = MiniPlayerLambdas.castIcon)
        // The icon shows the action a tap will take. While isPlaying is true it shows Pause with
        // the "Pausar" description.
        IconButton(onClick = onTogglePlayPause) {
            Icon(
                if (isPlaying) Icons.Filled.Pause else Icons.Filled.PlayArrow,
                contentDescription = if (isPlaying) "Pausar" else "Reproducir",
                tint = textPrimary
            )
        }
    }
}
