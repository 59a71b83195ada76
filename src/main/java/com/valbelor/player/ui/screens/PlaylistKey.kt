/*
 * Turns a playlist and its position into a string key, so id 7 at index 3 gives "7_3".
 */
package com.valbelor.player.ui.screens

import com.valbelor.player.data.model.Playlist

/** key para playlists: combina id de playlist con su indice. */
private object PlaylistKey : (Int, Playlist) -> Any {
    override fun invoke(index: Int, item: Playlist): Any = "${item.id}_$index"
}
