/*
 * Lays out the community section of a lazy list: a bold one-line heading above a horizontal row of
 * playlist cards. The State that holds the playlists and the view model pass unchanged to
 * CommunityPlaylistRowBuilder. The builder reads the list when the row's content is built and
 * creates one card per playlist.
 */
package com.valbelor.player.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.valbelor.player.data.model.CommunityPlaylist
import com.valbelor.player.ui.theme.TextPrimary
import com.valbelor.player.ui.viewmodel.MusicViewModel

@Composable
internal fun LazyItemScope.CommunitySection(
    communityPlaylists: State<List<CommunityPlaylist>>,
    viewModel: MusicViewModel,
) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(top = 18.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // Capped at one line with an ellipsis, so the heading's height stays fixed whatever the
        // text length.
        Text(
            text = "De la comunidad",
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 16.dp, vertical = 6.dp),
            color = TextPrimary,
            fontSize = 18.sp,
            fontWeight = FontWeight.Bold,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1,
        )
        Spacer(
            modifier = Modifier
                .height(6.dp),
        )
        // The 16dp content padding lines the first card up with the heading's 16dp inset, and
        // cards still scroll to the edge.
        LazyRow(
            contentPadding = PaddingValues(horizontal = 16.dp),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // The builder is a function over LazyListScope, so calling it with this row's scope
            // adds its items here.
            CommunityPlaylistRowBuilder(communityPlaylists, viewModel).invoke(this)
        }
    }
}
