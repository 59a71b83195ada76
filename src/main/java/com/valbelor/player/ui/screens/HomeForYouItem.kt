/*
 * Adds one entry to a home-screen lazy list: a bold heading above a horizontally scrolling row of
 * fixed-width album cards built from albumsForYou. The viewModel and quickSelections are not used
 * here directly. They are passed unchanged to every HomeAlbumCard.
 */
package com.valbelor.player.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Text
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.valbelor.player.data.model.AlbumItem
import com.valbelor.player.data.model.Track
import com.valbelor.player.ui.theme.textPrimary
import com.valbelor.player.ui.viewmodel.MusicViewModel

/** "Albums for you" section: a title followed by a horizontal row of album cards. */
internal fun LazyListScope.homeForYouItem(
    viewModel: MusicViewModel,
    quickSelections: List<Track>,
    albumsForYou: List<AlbumItem>,
) {
    // The whole section is a single item of the outer list. The inner row scrolls sideways on its
    // own, while the outer list moves the section as one block.
    item {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(top = 18.dp, bottom = 16.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            Text(
                text = "Álbumes para ti",
                color = textPrimary,
                fontSize = 18.sp,
                fontWeight = FontWeight.Bold,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 16.dp, vertical = 6.dp)
            )
            Spacer(modifier = Modifier.height(6.dp))
            // The row's 16 dp content padding matches the heading's horizontal padding, so the
            // first card lines up with the title text. Cards sit 12 dp apart.
            LazyRow(
                contentPadding = PaddingValues(horizontal = 16.dp),
                horizontalArrangement = Arrangement.spacedBy(12.dp)
            ) {
                // Keying by album id lets the row keep each card's state when the list changes.
                // Ids must be unique, because duplicate keys make the lazy row throw. An empty
                // albumsForYou still shows the heading above an empty row.
                items(
                    items = albumsForYou,
                    key = { album -> album.id }
                ) { album ->
                    HomeAlbumCard(
                        album = album,
                        viewModel = viewModel,
                        quickSelections = quickSelections,
                        modifier = Modifier.width(140.dp)
                    )
                }
            }
        }
    }
}
