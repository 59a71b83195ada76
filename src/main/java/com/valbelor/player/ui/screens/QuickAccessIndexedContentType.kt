/*
 * Looks up the item at an index and returns its content type.
 */
package com.valbelor.player.ui.screens

private class QuickAccessIndexedContentType(private val contentType: (Any?) -> Any?, private val items: List<*>) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
