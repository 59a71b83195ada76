/*
 * Fills a horizontal lazy list with the home screen's filter chips: a playlists chip, a downloads
 * chip, and one pill for each mood label taken from the view model. The class is itself a function
 * over LazyListScope, so an instance can be passed wherever row content is expected. Playlists,
 * downloads and the selected mood arrive as State objects and are read inside each item's
 * composable, so a change recomposes only the item that reads it. A tap on a mood pill calls
 * viewModel.selectMoodChip, while the highlight is drawn only from selectedMoodChipState.
 */
package com.valbelor.player.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.DownloadDone
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.valbelor.player.NavTab
import com.valbelor.player.data.model.Playlist
import com.valbelor.player.data.model.Track
import com.valbelor.player.ui.theme.darkCard
import com.valbelor.player.ui.theme.pillBackground
import com.valbelor.player.ui.theme.pillSelectedBackground
import com.valbelor.player.ui.theme.pillSelectedText
import com.valbelor.player.ui.theme.primaryNeon
import com.valbelor.player.ui.theme.secondaryNeon
import com.valbelor.player.ui.theme.textPrimary
import com.valbelor.player.ui.theme.textSecondary
import com.valbelor.player.ui.viewmodel.MusicViewModel

private class HomeScreenChipsRow(
    private val viewModel: MusicViewModel,
    private val onNavigateToTab: (NavTab) -> Unit,
    private val playlistsState: State<List<Playlist>>,
    private val downloadedTracksState: State<List<Track>>,
    private val selectedMoodChipState: State<String?>,
) : (LazyListScope) -> Unit {
    override fun invoke(
        lazyRow: LazyListScope,
    ) {
        // Fixed string keys keep these two leading chips' identities stable across recompositions.
        // The mood items that follow have no key, so they are tracked by position.
        lazyRow.item(key = "chip_playlists") {
            PlaylistsChip(
                onNavigateToTab = onNavigateToTab,
                playlistsState = playlistsState,
            )
        }
        lazyRow.item(key = "chip_downloads") {
            // The click handler is remembered with onNavigateToTab as its key, so the same handler
            // object is reused until a different callback is passed in.
            Row(
                modifier = Modifier
                    .clip(RoundedCornerShape(20.dp))
                    .background(darkCard)
                    .border(
                        width = 1.dp,
                        color = secondaryNeon.copy(alpha = 0.6f),
                        shape = RoundedCornerShape(20.dp),
                    )
                    .clickable(
                        onClick = remember(onNavigateToTab) { homeOpenLibraryAction(onNavigateToTab) },
                    )
                    .padding(vertical = 7.dp, horizontal = 12.dp),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Icon(
                    imageVector = Icons.Default.DownloadDone,
                    contentDescription = null,
                    modifier = Modifier.size(15.dp),
                    tint = secondaryNeon,
                )
                Spacer(modifier = Modifier.width(4.dp))
                // Reading downloadedTracksState.value inside this item means only this chip
                // recomposes when the list changes. With three downloaded tracks the label reads
                // "Descargas (3)".
                Text(
                    text = "Descargas (${downloadedTracksState.value.size})",
                    color = textPrimary,
                    fontSize = 12.5.sp,
                    fontWeight = FontWeight.SemiBold,
                )
            }
        }
        // The list is read once here. Both count and the item lambdas index into this same
        // captured list, so every index stays within its bounds.
        val moodChips = viewModel.moodChips
        // Every chip maps to a null content type, so all mood pills share one type for composition
        // reuse.
        // Because key is null, items are identified by index, and duplicate labels in moodChips
        // cannot clash as keys.
        lazyRow.items(
            count = moodChips.size,
            key = null,
            contentType = { null },
        ) { index ->
            val chip = moodChips[index]
            // Selection is plain string equality. If two chips share a label, both render as
            // selected.
            val selected = selectedMoodChipState.value == chip
            val chipBackground = if (selected) pillSelectedBackground else pillBackground
            val textColor = if (selected) pillSelectedText else textSecondary
            // A selected pill gets the selected background and text colours, a primaryNeon border
            // and bold text. Unselected pills use the regular pill background, a fixed border
            // colour and medium-weight text.
            Box(
                modifier = Modifier
                    .clip(RoundedCornerShape(20.dp))
                    .background(chipBackground)
                    .border(
                        width = 1.dp,
                        color = if (selected) primaryNeon
                        else Color(0xFF2C2C40),
                        shape = RoundedCornerShape(20.dp),
                    )
                    .clickable(onClick = {
                        viewModel.selectMoodChip(chip)
                    })
                    .padding(vertical = 7.dp, horizontal = 13.dp),
                contentAlignment = Alignment.TopStart,
            ) {
                // The label is shown exactly as stored in moodChips, and the same string is the
                // one sent to selectMoodChip on tap.
                Text(
                    text = chip,
                    color = textColor,
                    fontSize = 12.5.sp,
                    fontWeight = if (selected) FontWeight.Bold
                    else FontWeight.Medium,
                )
            }
        }
    }
}

/** The chips row's content for a LazyRow: the playlists and downloads chips, then the mood pills. */
internal fun homeScreenRowContent(
    viewModel: MusicViewModel,
    onNavigateToTab: (NavTab) -> Unit,
    playlistsState: State<List<Playlist>>,
    downloadedTracksState: State<List<Track>>,
    selectedMoodChipState: State<String?>,
): LazyListScope.() -> Unit =
    HomeScreenChipsRow(viewModel, onNavigateToTab, playlistsState, downloadedTracksState, selectedMoodChipState)
