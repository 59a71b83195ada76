/*
 * Key selector for the playlist list; ids must be unique, since Compose rejects duplicate item
 * keys.
 */
package com.valbelor.player.ui.components

import com.valbelor.player.data.model.Playlist

/** Dentro de la lista: indica a Compose usar el id de cada playlist como clave del item. */
internal object PlaylistIdSelector : (Playlist) -> Any {
    override fun invoke(playlist: Playlist): Any {
        return playlist.id
    }
}
