/*
 * Draws one rounded, TV-focusable chip for the library filter at the given index. The chip is
 * highlighted when that filter equals the shared selectedFilter state. Clicking it runs a
 * SelectLibraryFilterAction that shares the same selectedFilter and activeDetail states. Because
 * selectedFilter.value is read during composition, changing it recomposes every chip, so the
 * highlight follows the selection.
 */
package com.valbelor.player.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.valbelor.player.ui.theme.darkCard
import com.valbelor.player.ui.theme.primaryNeon
import com.valbelor.player.ui.theme.textSecondary
import com.valbelor.player.ui.util.tvFocusable

private class FavoriteFilterItem(
    private val items: Array<LibraryFilter>,
    private val selectedFilter: MutableState<LibraryFilter>,
    private val activeDetail: MutableState<LibraryDetail?>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // The index must be inside the bounds of items, or this throws.
        val item = items[index]
        val selected = selectedFilter.value == item
        val bg = if (selected) primaryNeon else darkCard
        val fg = if (selected) Color.White else textSecondary
        // The click object is keyed only on item, so it is rebuilt only when the filter in this
        // slot changes, not on every recomposition.
        val onFilterClick = remember(item) {
            SelectLibraryFilterAction(item, selectedFilter, activeDetail)
        }
        // The background comes before the padding in the chain, so the fill covers the padded
        // area. The clip before the background rounds the fill to the 20 dp corners.
        Box(
            modifier = Modifier.tvFocusable(
                focusColor = Color.White,
                scale = 1.05f,
                cornerRadius = 20.dp,
                onClick = onFilterClick,
            )
                .clip(RoundedCornerShape(20.dp)).background(bg).padding(horizontal = 14.dp, vertical = 7.dp), contentAlignment = Alignment.TopStart
        ) {
            Text(
                item.label, color = fg, fontSize = 12.5.sp,
                fontWeight = if (selected) FontWeight.Bold else FontWeight.Medium
            )
        }
    }
}
