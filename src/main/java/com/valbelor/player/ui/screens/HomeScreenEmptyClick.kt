/*
 * Click callback whose invoke does nothing, so a click has no effect.
 */
package com.valbelor.player.ui.screens

internal object HomeScreenEmptyClick : () -> Unit {
    override fun invoke() {
    }
}
