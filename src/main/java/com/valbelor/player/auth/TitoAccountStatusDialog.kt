/*
 * The account dialog of the TV layout: who is signed in, the plan and until when, with "verify now"
 * and "log out", each of which also closes the dialog.
 */
package com.valbelor.player.auth

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

@Composable
fun TitoAccountStatusDialog(
    appName: String,
    session: TitoSession,
    onDismiss: () -> Unit,
    onRefresh: () -> Unit,
    onLogout: () -> Unit
) {
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("Cuenta de $appName") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                Text("Usuario: ${session.username}")
                if (session.plan.isNotBlank()) Text("Plan: ${session.plan}")
                if (session.expiresAt > 0L) {
                    val date = SimpleDateFormat("dd/MM/yyyy", Locale("es")).format(Date(session.expiresAt))
                    Text("Activa hasta el $date", color = Color(0xFF98A2B3))
                }
            }
        },
        confirmButton = {
            // The dialog's onRefresh is the helper's onVerifyNow.
            TextButton(onClick = VerifyAndDismiss(onVerifyNow = onRefresh, onDismiss = onDismiss)) {
                Text("Verificar ahora")
            }
        },
        dismissButton = {
            TextButton(onClick = LogoutAndDismiss(onLogout, onDismiss)) {
                Text("Cerrar sesión")
            }
        }
    )
}
