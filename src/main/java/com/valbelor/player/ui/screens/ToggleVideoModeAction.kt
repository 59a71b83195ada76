/*
 * Reads isVideoMode when it runs, not when it is built. True calls switchToAudio and false calls
 * switchToVideo.
 */
package com.valbelor.player.ui.screens

import androidx.compose.runtime.MutableState

internal class ToggleVideoModeAction(
    private val switchToAudio: () -> Unit,
    private val switchToVideo: () -> Unit,
    private val isVideoMode: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        (if (isVideoMode.value) switchToAudio else switchToVideo).invoke()
    }
}
