/*
 * The focus look of every control a TV remote reaches: the element grows and glows while it (or
 * the control inside it) holds the focus, and runs its action on a tap or on the remote's select
 * button. Everything chained after it scales and is framed with it.
 */
package com.valbelor.player.ui.util

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/**
 * Elemento enfocable con el mando de la TV: con el foco crece a [scale] y brilla en [focusColor]
 * con esquinas de [cornerRadius]. [onClick] corre al tocarlo y con el botón central / Enter del
 * mando; sin [onClick] el foco lo lleva el control que envuelve (p. ej. un Slider).
 */
fun Modifier.tvFocusable(
    focusColor: Color,
    scale: Float,
    cornerRadius: Dp,
    onClick: (() -> Unit)? = null
): Modifier = composed {
    var isFocused by remember { mutableStateOf(false) }
    val focusScale by animateFloatAsState(if (isFocused) scale else 1f, label = "tvFocusScale")
    val shape = RoundedCornerShape(cornerRadius)
    Modifier
        .graphicsLayer { scaleX = focusScale; scaleY = focusScale }
        .then(
            if (isFocused) Modifier
                .shadow(12.dp, shape, ambientColor = focusColor, spotColor = focusColor)
                .border(2.dp, focusColor, shape)
            else Modifier
        )
        .onFocusChanged { isFocused = it.hasFocus }
        // clickable is a focus target on TV (non-touch mode) and takes DPAD_CENTER / ENTER as a click.
        .then(if (onClick != null) Modifier.clickable(onClick = onClick) else Modifier)
}
