/*
 * Entries of the TV layout's navigation rail, in the order the rail draws them, each pairing a
 * Spanish label with a Material icon, the same shape as NavTab.
 */
package com.valbelor.player.ui.screens

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AccountCircle
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.LibraryMusic
import androidx.compose.material.icons.filled.Search
import androidx.compose.ui.graphics.vector.ImageVector

enum class MusicTvNavMenu(
    val title: String,
    val icon: ImageVector
) {
    HOME("Inicio", Icons.Filled.Home),
    SEARCH("Buscar", Icons.Filled.Search),
    LIBRARY("Biblioteca", Icons.Filled.LibraryMusic),
    ACCOUNT("Mi Cuenta", Icons.Filled.AccountCircle)
}
