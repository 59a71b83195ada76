/*
 * Returns a constant three, however many quick-access items exist.
 */
package com.valbelor.player.ui.screens

/**
 * Page count of the Quick Access pager on the home screen
 * (each page holds up to 9 items in a 3x3 grid)
 */
internal object HomeScreenPageCount : () -> Int {
    override fun invoke(): Int = 3
}
