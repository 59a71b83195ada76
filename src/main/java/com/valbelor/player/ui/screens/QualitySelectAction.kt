/*
 * Applies one quality choice: it records the choice in shared state, closes the dialog, then tells
 * the controller to switch.
 */
package com.valbelor.player.ui.screens

import androidx.compose.runtime.MutableState

import com.valbelor.player.ui.components.InAppVideoController

internal class QualitySelectAction(
    private val value: String,
    private val videoController: InAppVideoController,
    private val selectedVideoQuality: MutableState<String>,
    private val showQualityDialog: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        // The same captured value goes both to the state and to the controller call.
        selectedVideoQuality.value = value
        showQualityDialog.value = false
        videoController.changeQuality(value)
    }
}
