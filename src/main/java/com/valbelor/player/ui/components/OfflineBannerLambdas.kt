/*
 * Supplies the content of a play button in the offline banner as one prebuilt lambda with a
 * RowScope receiver: a white play icon, a 4 dp gap and a short white semibold label. It is created
 * once with the object and reused, since it depends on no state.
 */
package com.valbelor.player.ui.components

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Shared composable lambdas of the offline banner, keyed for recomposition.
internal object OfflineBannerLambdas {
    internal val playDownloadedButtonContent: @Composable RowScope.() -> Unit = {
        Icon(Icons.Default.PlayArrow, "Reproducir", Modifier.size(16.dp), tint = Color.White)
        Spacer(Modifier.width(4.dp))
        // Both the icon tint and the text color are fixed at white rather than taken from the
        // theme colors used by the other components.
        Text("Escuchar", color = Color.White, fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
    }
}
