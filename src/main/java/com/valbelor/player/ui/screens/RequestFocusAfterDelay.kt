/*
 * Waits 80 ms, then moves focus to the play control if the HUD is visible, or else to a hidden
 * anchor; any exception from requesting focus is ignored.
 */
package com.valbelor.player.ui.screens

import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusRequester
import kotlinx.coroutines.delay

internal suspend fun requestFocusAfterDelay(
    isHudVisible: Boolean,
    fullscreenPlayFocus: FocusRequester,
    hiddenHudAnchorFocus: FocusRequester,
    isVideoFullscreen: MutableState<Boolean>
) {
    // Outside fullscreen it returns at once, with no wait and no focus change.
    if (!isVideoFullscreen.value) return
    delay(80)
    try {
        if (isHudVisible) {
            fullscreenPlayFocus.requestFocus()
        } else {
            hiddenHudAnchorFocus.requestFocus()
        }
    } catch (_: Exception) {
        // ignore focus requester errors
    }
}
