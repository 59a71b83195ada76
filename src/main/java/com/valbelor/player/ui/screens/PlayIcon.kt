/*
 * Composable 24dp play arrow for a playlist, labelled "Reproducir" for screen readers. Its tint
 * follows the same empty check as the play-or-select handler: secondary neon when the playlist has
 * tracks, muted text color when it has none.
 */
package com.valbelor.player.ui.screens

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.valbelor.player.data.model.Playlist
import com.valbelor.player.ui.theme.SecondaryNeon
import com.valbelor.player.ui.theme.TextMuted

private class PlayIcon(private val playlist: Playlist) {
    @Composable
    operator fun invoke() {
        Icon(Icons.Default.PlayArrow, contentDescription = "Reproducir", modifier = Modifier.size(24.dp),
            tint = if (playlist.tracks.isNotEmpty()) SecondaryNeon
                   else TextMuted)
    }
}
