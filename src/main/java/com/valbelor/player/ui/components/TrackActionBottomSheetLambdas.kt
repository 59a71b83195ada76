/*
 * Holds the drag handle of the track action sheet as a single prebuilt composable, created once
 * with the object and reused because it reads no state.
 */
package com.valbelor.player.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp

import com.valbelor.player.ui.theme.textMuted

// Shared composable lambdas of the track action sheet, keyed for recomposition.
internal object TrackActionBottomSheetLambdas {
    /**
     * The geometry matches the add-to-playlist handle. Padding outside the size gives a 40 by 28
     * dp slot, the 2 dp radius fully rounds the 4 dp bar, and textMuted at 0.4 alpha fills only
     * the bar.
     */
    internal val dragHandle: @Composable () -> Unit = {
        Box(
            modifier = Modifier
                .padding(vertical = 12.dp)
                .width(40.dp)
                .height(4.dp)
                .clip(RoundedCornerShape(2.dp))
                .background(textMuted.copy(alpha = 0.4f))
        )
    }
}
