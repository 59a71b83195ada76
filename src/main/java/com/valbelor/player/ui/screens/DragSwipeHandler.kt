/*
 * A vertical-drag callback that holds the view model and the shared queue flag.
 */
package com.valbelor.player.ui.screens

import androidx.compose.runtime.MutableState

import com.valbelor.player.ui.viewmodel.MusicViewModel

internal class DragSwipeHandler(
    private val viewModel: MusicViewModel,
    private val isQueueExpanded: MutableState<Boolean>
) : (androidx.compose.ui.input.pointer.PointerInputChange, Float) -> Unit {
    override fun invoke(
        change: androidx.compose.ui.input.pointer.PointerInputChange,
        dragAmount: Float
    ) {
        // Swiping down closes the full player, swiping up opens the queue.
        when {
            // Each event's delta is judged on its own, not the summed drag: a single 40 px step
            // closes the player, but repeated 20 px steps never do.
            dragAmount > 35f -> viewModel.setFullPlayerVisible(false)
            dragAmount < -35f -> isQueueExpanded.value = true
        }
    }
}
