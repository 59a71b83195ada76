/*
 * Records the chosen library filter and, for LIKED and DOWNLOADS, also sets the matching detail.
 */
package com.valbelor.player.ui.screens

import androidx.compose.runtime.MutableState

internal class SelectLibraryFilterAction(
    private val filter: LibraryFilter,
    private val selectedFilter: MutableState<LibraryFilter>,
    private val activeDetail: MutableState<LibraryDetail?>
) : () -> Unit {
    override fun invoke() {
        selectedFilter.value = filter
        // Any other filter leaves activeDetail as it was, so an already open detail stays set.
        when (filter) {
            LibraryFilter.LIKED -> activeDetail.value =
                LibraryDetail.FAVORITES
            LibraryFilter.DOWNLOADS -> activeDetail.value =
                LibraryDetail.DOWNLOADS
            else -> Unit
        }
    }

}
