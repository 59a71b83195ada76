/*
 * Exposes the controller's play/pause toggle as a plain no-argument function value that can be
 * stored or passed.
 */
package com.valbelor.player.ui.screens

import com.valbelor.player.ui.components.InAppVideoController

internal class TogglePlayPauseAction(
    private val videoController: InAppVideoController
) : () -> Unit {
    override fun invoke() {
        videoController.togglePlayPause()
    }
}
