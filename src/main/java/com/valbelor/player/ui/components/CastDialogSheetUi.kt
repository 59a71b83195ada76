/*
 * The cast sheet: the TVs found on the network (tap one to cast the current track to it), the
 * remote play/pause and disconnect of the session in progress, Google Cast, the web cast with its
 * URL to copy, the manager's status message, and forgetting a TV paired by code. It shows the
 * cast state it is given and reports every action through its callbacks.
 */
package com.valbelor.player.ui.components

import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.Tv
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.valbelor.player.cast.CastUiState
import com.valbelor.player.cast.SmartTvDevice
import com.valbelor.player.ui.theme.darkCard
import com.valbelor.player.ui.theme.darkSurface
import com.valbelor.player.ui.theme.primaryNeon
import com.valbelor.player.ui.theme.secondaryNeon
import com.valbelor.player.ui.theme.textMuted
import com.valbelor.player.ui.theme.textPrimary
import com.valbelor.player.ui.theme.textSecondary

/** Hoja para transmitir a una TV; [state] es el estado del gestor de transmisión. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun CastDialogSheet(
    state: CastUiState,
    onDismiss: () -> Unit,
    onScan: () -> Unit,
    onSelectTv: (SmartTvDevice) -> Unit,
    onToggleRemotePlayPause: () -> Unit,
    onStop: () -> Unit,
    onGoogleCast: () -> Unit,
    onToggleWebCast: () -> Unit,
    onClearStatus: () -> Unit,
    onForgetTv: (SmartTvDevice) -> Unit
) {
    // The context is needed only for the Toast that confirms a copied URL.
    val context = LocalContext.current
    val clipboard = LocalClipboardManager.current
    ModalBottomSheet(
        onDismissRequest = onDismiss,
        containerColor = darkSurface,
        dragHandle = CastDialogSheetLambdas.dragHandle
    ) {
        Column(Modifier.fillMaxWidth().padding(start = 20.dp, end = 20.dp, bottom = 24.dp)) {
            // The title takes the remaining width, which keeps the close button at the right edge.
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text("Transmitir a TV", Modifier.weight(1f), color = textPrimary, fontSize = 18.sp, fontWeight = FontWeight.Bold)
                IconButton(onClick = onDismiss, content = CastDialogSheetLambdas.closeIcon)
            }

            // The message appears only while the state holds one. The hide button only reports
            // through onClearStatus, so the message stays until the manager clears it.
            state.statusMessage?.let { message ->
                Row(
                    Modifier.fillMaxWidth().clip(RoundedCornerShape(10.dp)).background(darkCard).padding(start = 12.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Text(message, Modifier.weight(1f), color = textSecondary, fontSize = 13.sp)
                    IconButton(onClick = onClearStatus, content = CastDialogSheetLambdas.hideMessageIcon)
                }
                Spacer(Modifier.height(10.dp))
            }
            // The bar is determinate and reads the value as a fraction from 0 to 1. It is shown
            // only while prepareProgress is non-null.
            state.prepareProgress?.let { progress ->
                LinearProgressIndicator(progress = { progress }, modifier = Modifier.fillMaxWidth(), color = primaryNeon)
                Spacer(Modifier.height(10.dp))
            }

            // The session in progress: a TV playing the track, or the web cast.
            if (state.connectedTv != null || state.isWebCastActive) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // With no TV connected, this row exists only because the web cast is active,
                    // so the fixed web-cast label stands in for the device name.
                    Text(
                        state.connectedTv?.name ?: "Proyección web",
                        Modifier.weight(1f),
                        color = textPrimary,
                        fontWeight = FontWeight.SemiBold,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis
                    )
                    // Only a connected TV gets remote play/pause. A web cast on its own gets just
                    // the disconnect button.
                    if (state.connectedTv != null) {
                        // The icon shows the action a tap will take. For example, when
                        // isCastPlaying is true it shows Pause with "Pausar en la TV".
                        IconButton(onClick = onToggleRemotePlayPause) {
                            Icon(
                                if (state.isCastPlaying) Icons.Filled.Pause else Icons.Filled.PlayArrow,
                                contentDescription = if (state.isCastPlaying) "Pausar en la TV" else "Reproducir en la TV",
                                tint = textPrimary
                            )
                        }
                    }
                    // The same onStop is used whether the session is a TV or the web cast. The
                    // callback decides what to end.
                    Button(
                        onClick = onStop,
                        colors = ButtonDefaults.buttonColors(containerColor = primaryNeon),
                        content = CastDialogSheetLambdas.disconnectButtonContent
                    )
                }
                Spacer(Modifier.height(10.dp))
            }

            // Both buttons have weight 1, so they split the row's width equally.
            Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                OutlinedButton(onClick = onGoogleCast, Modifier.weight(1f), content = CastDialogSheetLambdas.googleCastButtonContent)
                OutlinedButton(onClick = onToggleWebCast, Modifier.weight(1f), content = CastDialogSheetLambdas.webCastButtonContent)
            }
            // The web cast URL is opened in the TV's browser; copying it saves typing it there.
            state.webCastUrl?.let { url ->
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // The URL is cut to one line with an ellipsis for display only. The copy
                    // button still puts the full string on the clipboard.
                    Text(url, Modifier.weight(1f), color = secondaryNeon, fontSize = 13.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
                    IconButton(
                        onClick = {
                            clipboard.setText(AnnotatedString(url))
                            Toast.makeText(context, "URL copiada", Toast.LENGTH_SHORT).show()
                        },
                        content = CastDialogSheetLambdas.copyUrlIcon
                    )
                }
            }

            Spacer(Modifier.height(12.dp))
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text("Televisores en tu red", Modifier.weight(1f), color = textSecondary, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
                // While a scan or a pairing-code load runs, the spinner takes the place of the
                // refresh button, so no second scan can be started from here.
                if (state.isScanning || state.isPairingCodeLoading) {
                    CircularProgressIndicator(Modifier.size(18.dp), color = primaryNeon, strokeWidth = 2.dp)
                } else {
                    IconButton(onClick = onScan) { Icon(Icons.Filled.Refresh, contentDescription = "Buscar televisores", tint = textSecondary) }
                }
            }
            // The empty-list hint waits until scanning has stopped, so it does not appear while
            // the first results are still coming in.
            if (!state.isScanning && state.discoveredTvs.isEmpty()) {
                Text("No se encontraron televisores. Conecta la TV a la misma red Wi-Fi.", color = textMuted, fontSize = 13.sp)
            }
            // TVs are drawn eagerly inside the Column, not in a lazy list, and a tap on a row
            // passes that TV to onSelectTv.
            state.discoveredTvs.forEach { tv ->
                Row(
                    Modifier.fillMaxWidth().clip(RoundedCornerShape(10.dp)).clickable { onSelectTv(tv) }.padding(vertical = 8.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Icon(Icons.Filled.Tv, contentDescription = null, tint = textSecondary)
                    Spacer(Modifier.width(12.dp))
                    Column(Modifier.weight(1f)) {
                        Text(tv.name, color = textPrimary, fontSize = 15.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
                        Text(tv.subtitle(), color = textMuted, fontSize = 12.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
                    }
                    // The badge matches by id, not by object, so a new device object from a later
                    // scan with the same id still shows as connected.
                    if (tv.id == state.connectedTv?.id) {
                        Row(Modifier.clip(RoundedCornerShape(8.dp)).background(secondaryNeon.copy(alpha = 0.15f))) {
                            CastDialogSheetLambdas.connectedBadge()
                        }
                    }
                    // Only TVs paired by code get the forget button. Its IconButton handles its
                    // own tap, so forgetting does not also select the row.
                    if (tv.isPairedCodeTv) {
                        IconButton(onClick = { onForgetTv(tv) }, content = CastDialogSheetLambdas.forgetTvIcon)
                    }
                }
            }
        }
    }
}
