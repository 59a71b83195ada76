/*
 * Draws the community playlist at one index of a list as a carousel card, with a click handler
 * built from that playlist and the view model.
 */
package com.valbelor.player.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.valbelor.player.data.model.CommunityPlaylist
import com.valbelor.player.ui.viewmodel.MusicViewModel

@Composable
internal fun LazyItemScope.CommunityPlaylistItemContent(
    items: List<CommunityPlaylist>,
    index: Int,
    viewModel: MusicViewModel,
) {
    // The index comes from the same list's size in the row builder, so it is in range.
    val playlist = items[index]
    CommunityPlaylistCarouselCard(
        playlist = playlist,
        onClick = PlayPlaylistAction(playlist, viewModel),
    )
}
