package com.valbelor.player.ui.screens

import androidx.compose.runtime.MutableState

private class ExpandQueueAction(
    private val isQueueExpanded: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        isQueueExpanded.value = true
    }
}
