/*
 * A callback that opens the quality dialog by setting its shared visibility flag to true.
 */
package com.valbelor.player.ui.screens

import androidx.compose.runtime.MutableState

internal class ShowQualityDialogAction(
    private val showQualityDialog: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        showQualityDialog.value = true
    }
}
