/*
 * Supplies a lazy-list item that draws a horizontally scrolling row on the home screen. The class
 * holds the view model, a tab-navigation callback and three State holders. When the item is
 * composed, it passes all of them unchanged to homeScreenRowContent, and the result becomes the
 * row's content.
 */
package com.valbelor.player.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.unit.dp

import com.valbelor.player.NavTab
import com.valbelor.player.data.model.Playlist
import com.valbelor.player.data.model.Track
import com.valbelor.player.ui.viewmodel.MusicViewModel

internal class HomeScreenLazyRowItem(
    private val viewModel: MusicViewModel,
    private val onNavigateToTab: (NavTab) -> Unit,
    private val playlistsState: State<List<Playlist>>,
    private val downloadedTracksState: State<List<Track>>,
    private val selectedMoodChipState: State<String?>
) {
    @Composable
    operator fun invoke(itemScope: LazyItemScope) {
        // The State holders are passed as themselves rather than as their current values, so any
        // reading of them is left to the row content; rows get 16 dp side padding and 8 dp gaps.
        LazyRow(
            contentPadding = PaddingValues(horizontal = 16.dp, vertical = 6.dp),
            reverseLayout = false,
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            content = homeScreenRowContent(
                viewModel,
                onNavigateToTab,
                playlistsState,
                downloadedTracksState,
                selectedMoodChipState
            )
        )
    }
}
