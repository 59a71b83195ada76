/*
 * Builds a callback that sets isQueueExpanded to false when invoked.
 */
package com.valbelor.player.ui.screens

import androidx.compose.runtime.MutableState

internal fun collapseQueueAction(
    isQueueExpanded: MutableState<Boolean>
): () -> Unit = { isQueueExpanded.value = false }
