/*
 * A shared callback object that does nothing when invoked.
 */
package com.valbelor.player.ui.screens

private object MusicTvScreenEmptyAction1 : () -> Unit {
    override fun invoke() {}
}
