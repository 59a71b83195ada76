/*
 * Looks up the item at an index and returns its content type.
 */
package com.valbelor.player.ui.screens

private class QuickAccessIndexedContentType(private val contentType: (Any?) -> Any?, private val items: List<*>) : (Int) -> Any? {
    override fun invoke(p1: Int): Any? = contentType(items.get(index = p1))
}
