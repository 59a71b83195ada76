/*
 * Turns an item key function into one that takes a list index instead.
 */
package com.valbelor.player.ui.screens

private class MoodChipsIndexedKey(private val key: (Any?) -> Any?, private val items: List<*>) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(items[index])
}
