/*
 * A callback that opens the queue by setting the shared expanded flag to true.
 */
package com.valbelor.player.ui.screens

import androidx.compose.runtime.MutableState

private class OpenQueueAction(
    private val isQueueExpanded: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        isQueueExpanded.value = true
    }
}
