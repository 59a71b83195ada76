/*
 * Text-field change callback that stores each full value untrimmed; trimming and the blank check
 * are left to CreatePlaylistAndAdd.
 */
package com.valbelor.player.ui.components

import androidx.compose.runtime.MutableState

/** Actualiza el borrador del nombre de la nueva playlist. */
internal class UpdateNewPlaylistName(
    private val newPlaylistNameState: MutableState<String>
) : (String) -> Unit {
    override fun invoke(name: String) {
        newPlaylistNameState.value = name
    }
}
