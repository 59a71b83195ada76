/*
 * Zero-argument callback that collapses the queue by writing false into the shared expanded state.
 */
package com.valbelor.player.ui.screens

internal class QueueCollapseAction(
    private val isQueueExpanded: androidx.compose.runtime.MutableState<Boolean>
) : () -> Unit {
    override fun invoke() { isQueueExpanded.value = false }
}
