/*
 * Looks up the item at an index and returns its key.
 */
package com.valbelor.player.ui.screens

private class QuickAccessIndexedKey(private val key: (Any?) -> Any?, private val items: List<*>) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(items[index])
}
