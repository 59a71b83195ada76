/*
 * Wraps the given switch-to-video lambda as a class-based no-argument callback.
 */
package com.valbelor.player.ui.screens

internal class SwitchToVideoAction(
    private val switchToVideo: () -> Unit
) : () -> Unit {
    override fun invoke() {
        switchToVideo()
    }
}
