/*
 * Returns null for any item, so no item gets a content type.
 */
package com.valbelor.player.ui.screens

internal object NullContentType : (Any) -> Nothing? {
    override fun invoke(track: Any): Nothing? {
        return null
    }
}
