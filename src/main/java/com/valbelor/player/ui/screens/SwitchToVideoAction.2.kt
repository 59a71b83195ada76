/*
 * Wraps the video-switch callback it is given so it can be passed as an action.
 */
package com.valbelor.player.ui.screens

private class SwitchToVideoAction(
    private val switchToVideo: () -> Unit,
) : () -> Unit {
    override fun invoke() {
        switchToVideo()
    }
}
