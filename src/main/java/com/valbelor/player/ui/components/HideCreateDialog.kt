/*
 * Closes the create dialog by clearing the shared flag, leaving the typed name and the selector
 * untouched.
 */
package com.valbelor.player.ui.components

import androidx.compose.runtime.MutableState

/** Cierra solo el diálogo de creación de playlist. */
internal class HideCreateDialog(
    private val showCreateDialogState: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        showCreateDialogState.value = false
    }
}
