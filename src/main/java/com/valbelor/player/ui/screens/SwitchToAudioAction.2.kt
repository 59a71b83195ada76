/*
 * Wraps the audio-switch callback it is given so it can be passed as an action.
 */
package com.valbelor.player.ui.screens

private class SwitchToAudioAction(
    private val switchToAudio: () -> Unit,
) : () -> Unit {
    override fun invoke() {
        switchToAudio()
    }
}
