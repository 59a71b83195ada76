/*
 * Turns an item content-type function into one that takes a list index instead.
 */
package com.valbelor.player.ui.screens

private class MoodChipsIndexedContentType(private val contentType: (Any?) -> Any?, private val items: List<*>) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
