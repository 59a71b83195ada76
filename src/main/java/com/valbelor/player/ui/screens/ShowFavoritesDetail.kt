/*
 * When invoked, this opens the favorites detail by setting the shared activeDetail state to
 * FAVORITES.
 */
package com.valbelor.player.ui.screens

import androidx.compose.runtime.MutableState

private class ShowFavoritesDetail(
    private val activeDetail: MutableState<LibraryDetail?>,
) : () -> Unit {
    override fun invoke() {
        activeDetail.value = LibraryDetail.FAVORITES
    }
}
