/*
 * Adds one entry to a lazy vertical list that shows a titled horizontal row of quick-access cards,
 * each bound to one track. Selecting a card toggles play/pause when its track is already current,
 * and otherwise starts that track alone as a one-item queue. Player state is read through State,
 * so cards update when the current track or playing flag changes.
 */
package com.valbelor.player.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Text
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.valbelor.player.data.model.QuickAccessItem
import com.valbelor.player.playback.MusicPlayerState
import com.valbelor.player.ui.theme.textPrimary
import com.valbelor.player.ui.viewmodel.MusicViewModel

internal fun LazyListScope.QuickAccessSection(
    quickAccess: State<List<QuickAccessItem>>,
    playerState: State<MusicPlayerState>,
    viewModel: MusicViewModel
): Unit = item {
    Column(verticalArrangement = Arrangement.Top) {
        Text(
            text       = "Accesos directos",
            color      = textPrimary,
            fontSize   = 18.sp,
            fontWeight = FontWeight.Bold,
            modifier   = Modifier.padding(bottom = 10.dp)
        )
        LazyRow(
            horizontalArrangement = Arrangement.spacedBy(14.dp)
        ) {
            // Each card's key is its track id, so ids must be distinct within quickAccess. Unique
            // keys let LazyRow keep each card's state with the right item when the list changes.
            items(
                items = quickAccess.value,
                key   = { it.track.id }
            ) { item ->
                val isCurrent = playerState.value.currentTrack?.id == item.track.id
                // isPlaying needs both conditions: a current but paused track is highlighted as
                // current without showing as playing.
                TvAlbumCard(
                    title       = item.displayName,
                    subtitle    = item.track.artist,
                    artworkUrl  = item.track.artworkUrl,
                    isPlaying   = isCurrent && playerState.value.isPlaying,
                    isCurrent   = isCurrent,
                    onClick     = {
                        if (isCurrent) viewModel.togglePlayPause()
                        else viewModel.playTrack(item.track, listOf(item.track), false)
                    }
                )
            }
        }
    }
}
