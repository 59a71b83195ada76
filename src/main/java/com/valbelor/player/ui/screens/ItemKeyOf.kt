/*
 * Turns a per-item key function into an index-based one over the items array.
 */
package com.valbelor.player.ui.screens

private class ItemKeyOf(
    private val key: (Any) -> Any,
    private val items: Array<out Any>
) : (Int) -> Any {
    override fun invoke(index: Int): Any =
        key(items[index])

}
