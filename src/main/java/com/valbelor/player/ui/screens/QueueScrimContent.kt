/*
 * Draws a full-screen translucent black scrim for an animated-visibility scope and collapses the
 * queue when it is tapped, via a QueueCollapseAction sharing the same expanded state.
 */
package com.valbelor.player.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.remember

internal class QueueScrimContent(
    private val isQueueExpanded: androidx.compose.runtime.MutableState<Boolean>
) {
    @androidx.compose.runtime.Composable
    operator fun invoke(scope: androidx.compose.animation.AnimatedVisibilityScope) {
        // Tapping the dimmed area outside the queue collapses it
        val onDismiss = remember { QueueCollapseAction(isQueueExpanded) }
        androidx.compose.foundation.layout.Box(
            androidx.compose.ui.Modifier
                .fillMaxSize()
                .background(androidx.compose.ui.graphics.Color.Black.copy(alpha = 0.65f))
                .clickable(onClick = onDismiss)
        )
    }
}
