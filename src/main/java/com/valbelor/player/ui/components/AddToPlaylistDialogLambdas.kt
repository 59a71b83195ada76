/*
 * Holds the fixed pieces of the new-playlist dialog as composable lambdas: two row-scoped button
 * labels, a bold title, a muted placeholder and a drag handle bar. Each lambda is built once, when
 * the object is first accessed, and the same instance serves every composition. None of them reads
 * parameters or state, so their output depends only on the theme colors.
 */
package com.valbelor.player.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.valbelor.player.ui.theme.textMuted
import com.valbelor.player.ui.theme.textPrimary
import com.valbelor.player.ui.theme.textSecondary

// Shared composable lambdas of the add-to-playlist dialog, keyed for recomposition.
internal object AddToPlaylistDialogLambdas {
    /**
     * The block captures nothing. The RowScope receiver matches the shape of Material3 button
     * content slots.
     */
    internal val createAndAddLabel: @Composable RowScope.() -> Unit = {
        Text("Crear y agregar", color = textPrimary)
    }

    internal val cancelLabel: @Composable RowScope.() -> Unit = {
        Text("Cancelar", color = textSecondary)
    }

    internal val newPlaylistTitle: @Composable () -> Unit = {
        Text("Nueva Playlist", color = textPrimary, fontSize = 18.sp, fontWeight = FontWeight.Bold)
    }

    internal val playlistNamePlaceholder: @Composable () -> Unit = {
        Text("Nombre de la playlist", color = textMuted)
    }

    /**
     * Padding comes before the size modifiers, so it sits outside the bar. The slot is 40 by 28 dp
     * (4 dp plus 12 dp above and below), while clip and background paint only the 40 by 4 dp bar.
     * A 2 dp corner radius is half the height, which gives fully round ends.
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
