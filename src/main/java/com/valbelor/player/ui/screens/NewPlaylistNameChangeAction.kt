/*
 * Stores every text-field edit, untrimmed, in the shared name state that the confirm action later
 * reads.
 */
package com.valbelor.player.ui.screens

import androidx.compose.runtime.MutableState

private class NewPlaylistNameChangeAction(
    private val newPlaylistName: MutableState<String>
) : (String) -> Unit {
    override fun invoke(it: String) {
        newPlaylistName.value = it
    }

}
