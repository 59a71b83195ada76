/*
 * Navigation tabs in a fixed order, each pairing a hard-coded Spanish label with a Material icon;
 * ordinal follows declaration order.
 */
package com.valbelor.player

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AccountCircle
import androidx.compose.material.icons.filled.BookmarkBorder
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.Search
import androidx.compose.ui.graphics.vector.ImageVector

enum class NavTab(
    val title: String,
    val icon: ImageVector
) {
    HOME("Principal", Icons.Default.Home),
    SEARCH("Buscar", Icons.Default.Search),
    LIBRARY("Biblioteca", Icons.Default.BookmarkBorder),
    ACCOUNT("Actualizar", Icons.Default.AccountCircle)
}
