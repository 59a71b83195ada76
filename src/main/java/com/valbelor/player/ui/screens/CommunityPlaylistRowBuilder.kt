/*
 * Fills a lazy row with one item per community playlist, and each item hands its drawing to
 * CommunityPlaylistItemContent.
 */
package com.valbelor.player.ui.screens

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.State
import com.valbelor.player.data.model.CommunityPlaylist
import com.valbelor.player.ui.viewmodel.MusicViewModel

internal class CommunityPlaylistRowBuilder(
    private val communityPlaylists: State<List<CommunityPlaylist>>,
    private val viewModel: MusicViewModel,
) : (LazyListScope) -> Unit {
    override fun invoke(lazyRow: LazyListScope) {
        // The list is read from State once, so the count, key and content lambdas all use the same
        // list, and indexes line up with keys.
        val items = communityPlaylists.value
        lazyRow.items(
            count = items.size,
            key = { index -> items[index].id },
            contentType = { null },
        ) { index ->
            CommunityPlaylistItemContent(items, index, viewModel)
        }
    }
}
