/*
 * Draws the header row of a lazy playlist list: a bold title with the playlist count and a rounded
 * neon button that raises a create-playlist flag in shared state. Its invoke is a composable
 * extension on LazyItemScope, so it can only be called from within a lazy list item.
 */
package com.valbelor.player.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.shape.RoundedCornerShape
import com.valbelor.player.data.model.Playlist
import com.valbelor.player.ui.theme.PrimaryNeon
import com.valbelor.player.ui.theme.TextPrimary

private class PlaylistsHeaderItem(
    private val playlists: List<Playlist>,
    private val showCreatePlaylistDialog: MutableState<Boolean>
) {
    @Composable
    operator fun LazyItemScope.invoke() {
        // The title's weight takes all the free width, so the button keeps its natural size at the
        // right edge.
        Row(
            modifier = Modifier.fillMaxWidth().padding(top = 10.dp, bottom = 4.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The count is read from the list passed to the constructor, so three playlists give
            // "Playlists (3)" and an empty list shows "(0)".
            Text(
                text = "Playlists (${playlists.size})",
                color = TextPrimary,
                fontSize = 16.sp,
                fontWeight = FontWeight.Bold,
                modifier = Modifier.weight(1f)
            )
            // Clicking only ever sets the flag to true; nothing here sets it back to false.
            Button(
                onClick = { showCreatePlaylistDialog.value = true },
                colors = ButtonDefaults.buttonColors(containerColor = PrimaryNeon),
                shape = RoundedCornerShape(20.dp),
                contentPadding = PaddingValues(horizontal = 12.dp, vertical = 6.dp)
            ) {
                // No content description because the label beside it already names the action.
                Icon(Icons.Default.Add, contentDescription = null, modifier = Modifier.size(16.dp), tint = Color.White)
                Spacer(Modifier.width(4.dp))
                Text("Nueva", color = Color.White, fontSize = 13.sp, fontWeight = FontWeight.Bold)
            }
        }
    }
}
