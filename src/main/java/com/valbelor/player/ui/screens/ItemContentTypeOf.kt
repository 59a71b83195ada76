/*
 * Turns a per-item content-type function into an index-based one, and an out-of-range index
 * throws.
 */
package com.valbelor.player.ui.screens

private class ItemContentTypeOf(
    private val contentType: (Any) -> Any?,
    private val items: Array<out Any>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? =
        contentType(items[index])

}
