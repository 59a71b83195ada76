/*
 * Provides the overflow menu icon of a track row as one prebuilt composable: a 20 dp vertical dots
 * icon tinted textSecondary, built once with the object.
 */
package com.valbelor.player.ui.components

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.valbelor.player.ui.theme.textSecondary

// Shared composable lambdas of the track list item, keyed for recomposition.
internal object TrackListItemLambdas {
    internal val moreOptionsIcon: @Composable () -> Unit = {
        // Opciones is the spoken label, needed because the icon has no visible text.
        Icon(Icons.Default.MoreVert, "Opciones", Modifier.size(20.dp), tint = textSecondary)
    }
}
