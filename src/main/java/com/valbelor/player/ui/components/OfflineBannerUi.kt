/*
 * The banner shown above the lists while the device is offline. Online it takes no space at all,
 * so callers place it unconditionally. Offline it says so and, when there are downloads, offers to
 * play them.
 */
package com.valbelor.player.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.WifiOff
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.valbelor.player.ui.theme.accentPink
import com.valbelor.player.ui.theme.darkCard
import com.valbelor.player.ui.theme.secondaryNeon
import com.valbelor.player.ui.theme.textMuted
import com.valbelor.player.ui.theme.textPrimary

/** Aviso sin conexión; con descargas ofrece "Escuchar" ([onPlayDownloaded]). */
@Composable
fun OfflineBanner(isOnline: Boolean, downloadedCount: Int, onPlayDownloaded: () -> Unit) {
    if (isOnline) return
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(bottom = 12.dp)
            .background(darkCard, RoundedCornerShape(14.dp))
            .padding(12.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Icon(Icons.Filled.WifiOff, contentDescription = null, tint = accentPink)
        Spacer(Modifier.width(10.dp))
        Column(Modifier.weight(1f)) {
            Text("Sin conexión", color = textPrimary, fontSize = 14.sp, fontWeight = FontWeight.Bold)
            Text(
                if (downloadedCount > 0) "$downloadedCount canciones descargadas disponibles" else "Conéctate para buscar música",
                color = textMuted,
                fontSize = 12.sp
            )
        }
        // Same rule as the search screen's offline panel: no play button without downloads.
        if (downloadedCount > 0) {
            Button(
                onClick = onPlayDownloaded,
                colors = ButtonDefaults.buttonColors(containerColor = secondaryNeon),
                content = OfflineBannerLambdas.playDownloadedButtonContent
            )
        }
    }
}
