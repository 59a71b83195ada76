/*
 * Draws a 24 dp play icon whose tint shows whether there is anything to play. It is accentPink
 * when favorites has tracks and textMuted when the list is empty, matching the empty case that
 * opens the detail instead.
 */
package com.valbelor.player.ui.screens

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.valbelor.player.data.model.Track
import com.valbelor.player.ui.theme.accentPink
import com.valbelor.player.ui.theme.textMuted

private class PlayArrowIcon(private val favorites: List<Track>) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        Icon(
            Icons.Default.PlayArrow,
            contentDescription = "Reproducir Me gusta",
            modifier = Modifier.size(24.dp),
            tint = if (favorites.isNotEmpty()) accentPink else textMuted,
        )
    }
}
