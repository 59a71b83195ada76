/*
 * Holds one prebuilt composable for the mini player: a 22 dp cast icon tinted secondaryNeon. It is
 * created once with the object and reused across compositions because it reads no state.
 */
package com.valbelor.player.ui.components

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Cast
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.valbelor.player.ui.theme.secondaryNeon

// Shared composable lambdas of the mini player, keyed for recomposition.
internal object MiniPlayerLambdas {
    internal val castIcon: @Composable () -> Unit = {
        // Transmitir is the label that screen readers announce for this icon.
        Icon(Icons.Default.Cast, "Transmitir", Modifier.size(22.dp), tint = secondaryNeon)
    }
}
