/*
 * Draws a horizontally scrolling row of mood labels as pill-shaped chips and highlights the chip
 * whose label equals the current selection. Each chip reads the shared selection state while it is
 * composed. When the view model changes that state after a click, the row recomposes and the
 * highlight moves. A click only reports the mood to the view model; the row never writes the
 * selection itself.
 */
package com.valbelor.player.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.valbelor.player.ui.theme.pillBackground
import com.valbelor.player.ui.theme.pillSelectedBackground
import com.valbelor.player.ui.theme.pillSelectedText
import com.valbelor.player.ui.theme.textPrimary
import com.valbelor.player.ui.util.tvFocusable
import com.valbelor.player.ui.viewmodel.MusicViewModel

/**
 * The selection is held as a State, so reading its value inside a chip subscribes that chip to
 * later changes.
 */
internal class MoodChipsRowItem(private val moodChips: List<String>, private val selectedMood: State<String?>, private val viewModel: MusicViewModel) {
    @Composable
    fun LazyItemScope.Content() {
        // Chips are spaced 8dp apart. The labels themselves are the list items and no key is
        // given, so the list tracks items by position.
        LazyRow(
            contentPadding = PaddingValues(vertical = 4.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // Duplicate labels are allowed. Every chip whose label equals the selection is
            // highlighted, so if the selection is "Calm" and two chips read "Calm", both are
            // highlighted.
            items(moodChips) { mood ->
                val isSelected = selectedMood.value == mood
                // Modifier order matters here. The clip comes before the background, so the fill
                // takes the 20dp rounded shape. The padding comes last, so it sits inside the
                // coloured pill.
                Box(
                    modifier = Modifier
                        .tvFocusable(
                            focusColor = Color.White,
                            scale = 1.08f,
                            cornerRadius = 20.dp,
                            onClick = { viewModel.selectMoodChip(mood) },
                        )
                        .clip(RoundedCornerShape(20.dp))
                        .background(
                            if (isSelected) pillSelectedBackground
                            else pillBackground
                        )
                        .padding(horizontal = 14.dp, vertical = 8.dp),
                    contentAlignment = Alignment.TopStart,
                ) {
                    // A selected chip switches to the selected text colour and bold weight,
                    // matching its selected background.
                    Text(
                        text = mood,
                        color = if (isSelected) pillSelectedText else textPrimary,
                        fontSize = 12.5.sp,
                        fontWeight = if (isSelected) FontWeight.Bold else FontWeight.Medium,
                    )
                }
            }
        }
    }
}
