/*
 * Maps a list position to its key by passing the playlist at that index to the key function.
 */
package com.valbelor.player.ui.components

import com.valbelor.player.data.model.Playlist

/**
 * Dentro del bloque LazyColumn: devuelve la clave del item en la posición dada
 * aplicando la función de clave a la playlist correspondiente.
 */
internal class ItemKeyAt(
    private val key: (Playlist) -> Any,
    private val items: List<Playlist>
) : (Int) -> Any {
    /** An index outside items throws IndexOutOfBoundsException. */
    override fun invoke(index: Int): Any = key(items[index])
}
