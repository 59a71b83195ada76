/*
 * Looks up the item at an index and returns its key.
 */
package com.valbelor.player.ui.screens

private class QuickAccessIndexedKey(private val key: (Any?) -> Any?, private val items: List<*>) : (Int) -> Any? {
    override fun invoke(p1: Int): Any? = key(items.get(index = p1))
}
