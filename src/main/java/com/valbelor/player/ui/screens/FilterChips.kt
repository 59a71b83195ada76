/*
 * Adds one chip per filter string to a lazy list. Clicking a chip writes its string into
 * selectedFilter. Each chip restyles by comparing that shared state with its own option. The state
 * is the only link between chips.
 */
package com.valbelor.player.ui.screens

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.valbelor.player.ui.theme.darkSurface
import com.valbelor.player.ui.theme.primaryNeon
import com.valbelor.player.ui.theme.textSecondary
import com.valbelor.player.ui.util.tvFocusable

/**
 * With a null key, items are keyed by position, so an empty list emits nothing and duplicate
 * strings are allowed; equal strings highlight together.
 */
internal fun LazyListScope.filterChips(
    filterOptions: List<String>,
    selectedFilter: MutableState<String>
) = items(
    filterOptions.size,
    key = null,
    contentType = { null }
) { index ->
    val filterOption = filterOptions[index]
    // Reading the state here makes the chip recompose when the selection changes, so picking one
    // option unhighlights the chip picked before.
    val isSelected = selectedFilter.value == filterOption
    Box(
        modifier = Modifier
            .tvFocusable(Color.White, 1.05f, 16.dp, onClick = {
                selectedFilter.value = filterOption
            })
            .clip(RoundedCornerShape(16.dp))
            .background(if (isSelected) primaryNeon.copy(alpha = 0.25f) else darkSurface)
            .border(
                1.dp,
                if (isSelected) primaryNeon else Color.Transparent,
                RoundedCornerShape(16.dp)
            )
            .padding(horizontal = 14.dp, vertical = 7.dp),
        contentAlignment = Alignment.TopStart
    ) {
        // The text colour and weight follow the same isSelected flag as the background and border.
        Text(
            text = filterOption,
            color = if (isSelected) Color.White else textSecondary,
            fontSize = 12.sp,
            fontWeight = if (isSelected) FontWeight.Bold else FontWeight.Medium
        )
    }
}
