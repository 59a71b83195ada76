/*
 * Feeds vertical drags on the now-playing screen to a DragSwipeHandler, which closes the full
 * player or expands the queue on each drag event.
 */
package com.valbelor.player.ui.screens

import androidx.compose.foundation.gestures.detectVerticalDragGestures
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputScope

import com.valbelor.player.ui.viewmodel.MusicViewModel

internal suspend fun PointerInputScope.detectNowPlayingDrag(
    viewModel: MusicViewModel,
    isQueueExpanded: MutableState<Boolean>
) {
    detectVerticalDragGestures(
        onVerticalDrag = DragSwipeHandler(viewModel, isQueueExpanded)
    )
}
