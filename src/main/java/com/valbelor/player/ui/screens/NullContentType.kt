/*
 * Returns null for every item, whatever the input, so no item gets a content type.
 */
package com.valbelor.player.ui.screens

internal object NullContentType : (Any?) -> Nothing? {
    override fun invoke(it: Any?): Nothing? = null
}
