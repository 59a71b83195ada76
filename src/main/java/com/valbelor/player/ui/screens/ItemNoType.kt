/*
 * Content-type function that returns null for every item, whatever it is.
 */
package com.valbelor.player.ui.screens

private object ItemNoType : (Any?) -> Any? {
    override fun invoke(item: Any?) = null
}
