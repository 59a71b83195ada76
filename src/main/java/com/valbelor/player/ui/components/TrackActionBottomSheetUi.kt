/*
 * The options sheet of a track, opened from a row's options button or long press: favorite,
 * download (or delete the download) and add to a playlist. A favorite toggle keeps the sheet open
 * so its heart can be seen to change; the other two actions close it, since each hands over to a
 * dialog of the caller.
 */
package com.valbelor.player.ui.components

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.PlaylistAdd
import androidx.compose.material.icons.filled.DeleteOutline
import androidx.compose.material.icons.filled.Download
import androidx.compose.material.icons.filled.Downloading
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.FavoriteBorder
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.valbelor.player.data.model.Track
import com.valbelor.player.ui.theme.accentPink
import com.valbelor.player.ui.theme.darkSurface
import com.valbelor.player.ui.theme.primaryNeon
import com.valbelor.player.ui.theme.textMuted
import com.valbelor.player.ui.theme.textPrimary
import com.valbelor.player.ui.theme.textSecondary

/** Hoja de opciones de una canción: Me gusta, descarga (o eliminar descarga) y agregar a playlist. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun TrackActionBottomSheet(
    track: Track,
    isFavorite: Boolean,
    isDownloaded: Boolean,
    isDownloading: Boolean,
    onDismiss: () -> Unit,
    onToggleFavorite: () -> Unit,
    onDownload: () -> Unit,
    onAddToPlaylist: () -> Unit
) {
    ModalBottomSheet(
        onDismissRequest = onDismiss,
        containerColor = darkSurface,
        dragHandle = TrackActionBottomSheetLambdas.dragHandle
    ) {
        Column(Modifier.fillMaxWidth().padding(bottom = 24.dp)) {
            Text(
                track.title,
                modifier = Modifier.padding(horizontal = 24.dp),
                color = textPrimary,
                fontSize = 17.sp,
                fontWeight = FontWeight.Bold,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )
            Text(track.artist, modifier = Modifier.padding(horizontal = 24.dp), color = textMuted, fontSize = 13.sp, maxLines = 1)
            Spacer(Modifier.padding(top = 8.dp))
            TrackActionRow(
                if (isFavorite) Icons.Filled.Favorite else Icons.Filled.FavoriteBorder,
                if (isFavorite) "Quitar de Me gusta" else "Añadir a Me gusta",
                if (isFavorite) accentPink else textSecondary,
                onToggleFavorite
            )
            // While a download runs the row only reports it; a downloaded track offers its removal.
            when {
                isDownloading -> TrackActionRow(Icons.Filled.Downloading, "Descargando...", primaryNeon, null)
                isDownloaded -> TrackActionRow(Icons.Filled.DeleteOutline, "Eliminar descarga", textSecondary) { onDownload(); onDismiss() }
                else -> TrackActionRow(Icons.Filled.Download, "Descargar", textSecondary) { onDownload(); onDismiss() }
            }
            TrackActionRow(Icons.AutoMirrored.Filled.PlaylistAdd, "Agregar a playlist", textSecondary) { onAddToPlaylist(); onDismiss() }
        }
    }
}

@Composable
private fun TrackActionRow(icon: ImageVector, label: String, tint: Color, onClick: (() -> Unit)?) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(enabled = onClick != null) { onClick?.invoke() }
            .padding(horizontal = 24.dp, vertical = 14.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Icon(icon, contentDescription = null, tint = tint)
        Spacer(Modifier.width(16.dp))
        Text(label, color = textPrimary, fontSize = 15.sp)
    }
}
