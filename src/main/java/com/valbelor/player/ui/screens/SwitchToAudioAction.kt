/*
 * Wraps the given switch-to-audio lambda as a class-based no-argument callback.
 */
package com.valbelor.player.ui.screens

internal class SwitchToAudioAction(
    private val switchToAudio: () -> Unit
) : () -> Unit {
    override fun invoke() {
        switchToAudio()
    }
}
