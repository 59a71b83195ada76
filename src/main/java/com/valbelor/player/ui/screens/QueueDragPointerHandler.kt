/*
 * Pointer-input handler that reads vertical drags and only ever writes false into the shared
 * queue-expanded state, never true.
 */
package com.valbelor.player.ui.screens

import androidx.compose.foundation.gestures.detectVerticalDragGestures

internal class QueueDragPointerHandler(
    private val isQueueExpanded: androidx.compose.runtime.MutableState<Boolean>
) : suspend (androidx.compose.ui.input.pointer.PointerInputScope) -> Unit {
    override suspend operator fun invoke(scope: androidx.compose.ui.input.pointer.PointerInputScope) {
        // A downward drag collapses the queue
        scope.detectVerticalDragGestures { _, dragAmount ->
            if (dragAmount > 0) isQueueExpanded.value = false
        }
    }
}
