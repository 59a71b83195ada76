/*
 * Adds one lazy-list entry: a rounded, outlined chip with a playlist icon and a label giving the
 * playlist count. Tapping the chip asks the caller to switch to the library tab through
 * onNavigateToTab. Only the list's size is read, so an empty list shows a count of zero.
 */
package com.valbelor.player.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PlaylistPlay
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.valbelor.player.NavTab
import com.valbelor.player.data.model.Playlist
import com.valbelor.player.ui.theme.darkCard
import com.valbelor.player.ui.theme.primaryNeon
import com.valbelor.player.ui.theme.textPrimary

/** Chip showing the playlist count; tapping it opens the library tab. */
internal fun LazyListScope.homeMyPlaylistsItem(
    playlists: List<Playlist>,
    onNavigateToTab: (NavTab) -> Unit
) {
    item {
        // Modifier order matters here. Clip comes before background and clickable, so the fill and
        // the touch ripple both keep the 20 dp corners. Padding comes last, so the tappable area
        // also covers the space around the icon and label.
        Row(
            modifier = Modifier
                .clip(RoundedCornerShape(20.dp))
                .background(darkCard)
                .border(
                    width = 1.dp,
                    color = primaryNeon.copy(alpha = 0.6f),
                    shape = RoundedCornerShape(20.dp)
                )
                .clickable { onNavigateToTab(NavTab.LIBRARY) }
                .padding(horizontal = 12.dp, vertical = 7.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // With a null contentDescription, accessibility services announce only the label text.
            Icon(
                imageVector = Icons.Default.PlaylistPlay,
                contentDescription = null,
                tint = primaryNeon,
                modifier = Modifier.size(16.dp)
            )
            Spacer(modifier = Modifier.width(4.dp))
            Text(
                text = "Mis Playlists (${playlists.size})",
                color = textPrimary,
                fontSize = 12.5.sp,
                fontWeight = FontWeight.SemiBold
            )
        }
    }
}
