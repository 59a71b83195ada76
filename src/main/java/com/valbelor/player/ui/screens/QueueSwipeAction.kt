/*
 * A drag callback that expands the queue when a single upward step is bigger than 15.
 */
package com.valbelor.player.ui.screens

import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputChange

private class QueueSwipeAction(
    private val isQueueExpanded: MutableState<Boolean>,
) : (PointerInputChange, Float) -> Unit {
    override fun invoke(change: PointerInputChange, dragAmount: Float) {
        // A step of -20 expands the queue. A step of -10, or any downward step, leaves the flag
        // unchanged.
        if (dragAmount < -15f) isQueueExpanded.value = true
    }
}
