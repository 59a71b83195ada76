/*
 * Maps a list position to its content type by applying contentType to the playlist at that index.
 */
package com.valbelor.player.ui.components

import com.valbelor.player.data.model.Playlist

/**
 * Dentro del bloque LazyColumn: devuelve el tipo de contenido del item en la
 * posición dada aplicando la función de tipo a la playlist correspondiente.
 */
internal class ItemContentTypeAt(
    private val contentType: (Any?) -> Any?,
    private val items: List<Playlist?>
) : (Int) -> Any? {
    /**
     * With NullContentType as contentType, every index yields null; an out-of-range index throws
     * IndexOutOfBoundsException.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
