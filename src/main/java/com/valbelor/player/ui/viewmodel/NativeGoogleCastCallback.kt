/*
 * When invoked, this callback runs no action and returns Unit.
 */
package com.valbelor.player.ui.viewmodel

object NativeGoogleCastCallback : () -> Unit {
    override fun invoke() {}
}
