/*
 * A second shared callback object that also does nothing when invoked.
 */
package com.valbelor.player.ui.screens

private object MusicTvScreenEmptyAction2 : () -> Unit {
    override fun invoke() {}
}
