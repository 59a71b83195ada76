/*
 * Provides the constant pieces of the cast sheet: a drag handle, two close icons, three
 * icon-and-label button contents, a connected badge, and icons for forgetting a paired TV and
 * copying a URL. Every lambda is created once with the object and then reused. None reads state,
 * so only theme colors and fixed sizes shape the output. The button contents take a RowScope
 * receiver, so their icon, spacer and text are laid out side by side.
 */
package com.valbelor.player.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ScreenShare
import androidx.compose.material.icons.filled.Cast
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.ContentCopy
import androidx.compose.material.icons.filled.DeleteOutline
import androidx.compose.material.icons.filled.Stop
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.valbelor.player.ui.theme.secondaryNeon
import com.valbelor.player.ui.theme.textMuted
import com.valbelor.player.ui.theme.textPrimary
import com.valbelor.player.ui.theme.textSecondary

// Shared composable lambdas of the cast sheet, keyed for recomposition.
internal object CastDialogSheetLambdas {
    /**
     * This handle is asymmetric: 10 dp above and 4 dp below the 4 dp bar make an 18 dp slot. Its
     * color is half transparent, slightly stronger than the 0.4 alpha of the other handles.
     */
    internal val dragHandle: @Composable () -> Unit = {
        Box(
            Modifier
                .padding(top = 10.dp, bottom = 4.dp)
                .width(40.dp)
                .height(4.dp)
                .clip(RoundedCornerShape(2.dp))
                .background(textMuted.copy(alpha = 0.5f))
        )
    }

    /**
     * The second argument is the label that screen readers announce. The icon keeps its default 24
     * dp size.
     */
    internal val closeIcon: @Composable () -> Unit = {
        Icon(Icons.Default.Close, "Cerrar", tint = textSecondary)
    }

    /**
     * A 16 dp variant of the close icon, with its own spoken label, for hiding a message rather
     * than closing the sheet.
     */
    internal val hideMessageIcon: @Composable () -> Unit = {
        Icon(Icons.Default.Close, "Ocultar mensaje", Modifier.size(16.dp), tint = textSecondary)
    }

    /**
     * The icon passes a null description because the text beside it already names the action, so
     * screen readers do not announce it twice.
     */
    internal val disconnectButtonContent: @Composable RowScope.() -> Unit = {
        Icon(Icons.Default.Stop, null, Modifier.size(18.dp))
        Spacer(Modifier.width(6.dp))
        // One line with an ellipsis stops the label from making the button taller when space runs
        // short.
        Text("Desconectar", fontSize = 13.sp, fontWeight = FontWeight.Medium, overflow = TextOverflow.Ellipsis, maxLines = 1)
    }

    /**
     * This content and the next share one layout: a 16 dp icon, a 5 dp gap and 12 sp semibold
     * text. Setting softWrap to false together with maxLines 1 keeps the label on a single line
     * that ends in an ellipsis instead of breaking.
     */
    internal val googleCastButtonContent: @Composable RowScope.() -> Unit = {
        Icon(Icons.Default.Cast, null, Modifier.size(16.dp))
        Spacer(Modifier.width(5.dp))
        Text("Google Cast", fontSize = 12.sp, fontWeight = FontWeight.SemiBold, overflow = TextOverflow.Ellipsis, softWrap = false, maxLines = 1)
    }

    internal val webCastButtonContent: @Composable RowScope.() -> Unit = {
        Icon(Icons.AutoMirrored.Filled.ScreenShare, null, Modifier.size(16.dp))
        Spacer(Modifier.width(5.dp))
        Text("Proyectar", fontSize = 12.sp, fontWeight = FontWeight.SemiBold, overflow = TextOverflow.Ellipsis, softWrap = false, maxLines = 1)
    }

    /**
     * The padding is applied to the Text itself, so the 8 by 4 dp inset enlarges the badge around
     * the label.
     */
    internal val connectedBadge: @Composable () -> Unit = {
        Text(
            "Conectado",
            Modifier.padding(horizontal = 8.dp, vertical = 4.dp),
            color = secondaryNeon,
            fontSize = 11.sp,
            fontWeight = FontWeight.Bold
        )
    }

    internal val forgetTvIcon: @Composable () -> Unit = {
        Icon(Icons.Default.DeleteOutline, "Olvidar TV vinculada", Modifier.size(18.dp), tint = textSecondary)
    }

    /**
     * Unlike the other icons in this sheet, this one is tinted textPrimary instead of
     * textSecondary.
     */
    internal val copyUrlIcon: @Composable () -> Unit = {
        Icon(Icons.Default.ContentCopy, "Copiar URL", Modifier.size(18.dp), tint = textPrimary)
    }
}
