/*
 * An action that writes three shared Compose flags together, so the UI that observes them switches
 * to fullscreen video.
 */
package com.valbelor.player.ui.screens

import androidx.compose.runtime.MutableState

/** Entrar en pantalla completa de video con los controles horizontales visibles. */
internal class ExitPortraitAction(
    private val explicitPortraitExit: MutableState<Boolean>,
    private val showHorizontalControls: MutableState<Boolean>,
    private val isVideoFullscreen: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        // Clears the explicit portrait-exit flag in the same call that raises fullscreen, so the
        // two flags do not disagree.
        explicitPortraitExit.value = false
        showHorizontalControls.value = true
        isVideoFullscreen.value = true
    }
}
