/*
 * A callback that enters video fullscreen with the horizontal controls shown, first clearing the
 * explicit portrait-exit flag in shared state.
 */
package com.valbelor.player.ui.screens

import androidx.compose.runtime.MutableState

private class PortraitExitAction(
    private val explicitPortraitExit: MutableState<Boolean>,
    private val showHorizontalControls: MutableState<Boolean>,
    private val isVideoFullscreen: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        explicitPortraitExit.value = false
        showHorizontalControls.value = true
        isVideoFullscreen.value = true
    }
}
