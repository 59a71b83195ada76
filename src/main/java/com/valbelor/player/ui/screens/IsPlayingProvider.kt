/*
 * Reports whether the controller is playing, reading its current state value anew on every
 * invocation.
 */
package com.valbelor.player.ui.screens

import com.valbelor.player.ui.components.InAppVideoController

internal class IsPlayingProvider(
    private val videoController: InAppVideoController
) : () -> Boolean {
    override fun invoke(): Boolean {
        return videoController.state.value.isPlaying
    }
}
