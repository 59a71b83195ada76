/*
 * Content-type selector that returns null for every item it gets.
 */
package com.valbelor.player.ui.screens

object NullContentTypeLookup : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
