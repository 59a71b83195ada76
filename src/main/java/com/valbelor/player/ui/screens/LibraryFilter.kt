/*
 * The library's filter chips and the two auto-playlist details a chip or card opens. The filters
 * keep the order the chips are drawn in (Todo / Me gusta / Descargadas / Playlists).
 */
package com.valbelor.player.ui.screens

enum class LibraryFilter(val label: String) {
    ALL("Todo"),
    LIKED("Me gusta"),
    DOWNLOADS("Descargadas"),
    PLAYLISTS("Playlists")
}

/** Detail views of the library: "Me gusta" (favorites) and "Descargadas" (downloads). */
enum class LibraryDetail {
    FAVORITES,
    DOWNLOADS
}
