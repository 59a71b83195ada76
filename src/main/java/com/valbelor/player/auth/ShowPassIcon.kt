/*
 * Draws an eye icon chosen from the shared showPass state, so it is redrawn whenever that state is
 * toggled.
 */
package com.valbelor.player.auth

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Visibility
import androidx.compose.material.icons.filled.VisibilityOff
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.Color

internal class ShowPassIcon(
    private val showPass: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke() {
        // VisibilityOff appears while the password is shown; the null content description leaves
        // the icon unlabeled.
        Icon(
            imageVector = if (showPass.value) Icons.Default.VisibilityOff else Icons.Default.Visibility,
            contentDescription = null,
            tint = Color(0xFF98A2B3),
        )
    }
}
