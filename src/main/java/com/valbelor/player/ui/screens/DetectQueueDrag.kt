/*
 * Opens the queue when the user drags upward on the player, setting both the local expanded flag
 * and the view model's queue visibility.
 */
package com.valbelor.player.ui.screens

import androidx.compose.foundation.gestures.detectVerticalDragGestures
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputScope
import com.valbelor.player.ui.viewmodel.MusicViewModel

internal suspend fun PointerInputScope.detectQueueDrag(
    viewModel: MusicViewModel,
    isQueueExpanded: MutableState<Boolean>
) {
    detectVerticalDragGestures { change, dragAmount ->
        if (dragAmount < -15f) {  // Swipe UP = abrir cola
            isQueueExpanded.value = true
            viewModel.setQueueVisible(true)
        }
    }
}
