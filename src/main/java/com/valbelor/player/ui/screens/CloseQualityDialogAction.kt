/*
 * Dismisses the quality dialog by setting its shared visibility flag to false, without changing
 * the selected quality.
 */
package com.valbelor.player.ui.screens

import androidx.compose.runtime.MutableState

internal class CloseQualityDialogAction(
    private val showQualityDialog: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        showQualityDialog.value = false
    }
}
