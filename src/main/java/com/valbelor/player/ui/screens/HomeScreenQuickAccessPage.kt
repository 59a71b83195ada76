/*
 * Draws one page of the quick-access pager as a grid of cards. For page n it takes list entries 9n
 * through 9n+8 and splits them into rows of three. Each row shares its width evenly between cards,
 * and short rows are filled with spacers. A card is marked as playing when its track id equals the
 * player's current track id, and clicking it plays that item.
 */
package com.valbelor.player.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.pager.PagerScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.valbelor.player.data.model.QuickAccessItem
import com.valbelor.player.playback.MusicPlayerState
import com.valbelor.player.ui.viewmodel.MusicViewModel

internal class HomeScreenQuickAccessPage(
    private val quickAccessList: State<List<QuickAccessItem>>,
    private val playerState: State<MusicPlayerState>,
    private val viewModel: MusicViewModel
) {
    @Composable
    operator fun invoke(pagerScope: PagerScope, page: Int) {
        // Each page shows up to 9 items as rows of 3
        val list = quickAccessList.value
                .drop(page * 9)
                .take(9)
                .chunked(3)
        // Example: with 14 items, page 1 drops 9 and keeps items 9–13, giving rows of 3 and 2. A
        // page past the end of the list gets an empty list and draws an empty column.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
            horizontalAlignment = Alignment.Start,
            content = {
                for (row in list) {
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                        verticalAlignment = Alignment.Top,
                        content = {
                            for (item in row) {
                                // Player state is read for every card, so the highlight follows
                                // the current track; with no current track, id is null.
                                val id = playerState.value.currentTrack?.id
                                val match = id == item.track.id
                                // A new handler bound to this card's item is built on every
                                // composition.
                                val performClick = HomeScreenQuickAccessPlay(viewModel, item)
                                // Every card and spacer gets weight 1, so each of the three slots
                                // takes an equal share of the width left after the two 8 dp gaps.
                                QuickAccessCard(
                                    item = item,
                                    isPlaying = match,
                                    onClick = performClick,
                                    modifier = Modifier.weight(1f)
                                )
                            }
                            // Pad incomplete rows so the cards keep the same width
                            val count = 3 - row.size
                            for (index in 0 until count) {
                                // A row of 2 cards gets 3 - 2 = 1 spacer. A full row gets none,
                                // because the range 0 until 0 is empty.
                                Spacer(
                                    modifier = Modifier.weight(1f)
                                )
                            }
                        }
                    )
                }
            }
        )
    }
}
