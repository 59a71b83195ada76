package com.valbelor.player.ui.screens

import androidx.compose.runtime.MutableState

internal class ExpandQueueAction(
    private val isQueueExpanded: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        isQueueExpanded.value = true
    }
}
