/*
 * Collapses the expanded queue when a single vertical drag event moves downward by more than 25
 * pixels; upward or slower drags are ignored.
 */
package com.valbelor.player.ui.screens

import androidx.compose.foundation.gestures.detectVerticalDragGestures
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputScope

internal suspend fun PointerInputScope.detectQueueDrag(
    isQueueExpanded: MutableState<Boolean>
) = detectVerticalDragGestures { _, dragAmount ->
    // a downward drag collapses the queue
    if (dragAmount > 25f) isQueueExpanded.value = false
}
