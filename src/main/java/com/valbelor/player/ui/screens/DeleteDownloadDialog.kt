/*
 * Asks before a track's download is deleted: confirming runs DeleteDownloadAction, and cancelling
 * or dismissing clears the pending-delete state. Nothing shows while that state is null.
 */
package com.valbelor.player.ui.screens

import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.sp

import com.valbelor.player.data.model.Track
import com.valbelor.player.ui.theme.darkSurface
import com.valbelor.player.ui.theme.textPrimary
import com.valbelor.player.ui.theme.textSecondary
import com.valbelor.player.ui.viewmodel.MusicViewModel

/**
 * Only the caller's state decides whether the dialog shows. Setting it to a track opens the
 * dialog. The same MutableState goes to both actions, so either button can reset it.
 */
@Composable
internal fun DeleteDownloadDialog(viewModel: MusicViewModel, trackToDeleteDownload: MutableState<Track?>) {
    // Reading the state here subscribes this composable to it, so setting or clearing the track
    // shows or hides the dialog. The early return lets callers invoke it on every composition.
    val track = trackToDeleteDownload.value ?: return
    // The context is read during composition and handed to DeleteDownloadAction, because the
    // button's click runs outside composition, where LocalContext cannot be read.
    val context = LocalContext.current
    // The message quotes track.title, which is captured when the dialog composes.
    AlertDialog(
        onDismissRequest = ClearTrackToDeleteAction(trackToDeleteDownload),
        containerColor = darkSurface,
        title = { Text("Eliminar descarga", color = textPrimary) },
        text = {
            Text("¿Deseas eliminar \"${track.title}\" de tus canciones descargadas? Ya no podrás escucharla sin conexión.", color = textSecondary, fontSize = 14.sp)
        },
        confirmButton = {
            Button(
                onClick = DeleteDownloadAction(viewModel, track, context, trackToDeleteDownload),
                colors = ButtonDefaults.buttonColors(containerColor = Color(0xFFFF5252))
            ) { Text("Eliminar") }
        },
        dismissButton = { TextButton(onClick = ClearTrackToDeleteAction(trackToDeleteDownload)) { Text("Cancelar") } }
    )
}
