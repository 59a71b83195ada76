/*
 * Sets the shared flag that CreatePlaylistAndAdd and HideCreateDialog later clear, opening the
 * create dialog without resetting the name draft.
 */
package com.valbelor.player.ui.components

import androidx.compose.runtime.MutableState

/** Abre el diálogo para escribir el nombre de la nueva playlist. */
internal class ShowCreateDialog(
    private val showCreateDialogState: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        showCreateDialogState.value = true
    }
}
