/*
 * Returns null for any item, so every row shares one content type.
 */
package com.valbelor.player.ui.components

/** Tipo de contenido por defecto de cada item de la lista: siempre null. */
internal object NullContentType : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
