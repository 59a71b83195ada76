/*
 * Returns null for every item, whatever the input.
 */
package com.valbelor.player.ui.screens

private object NullContentType : (Any?) -> Any? {
    override fun invoke(it: Any?): Any? = null
}
