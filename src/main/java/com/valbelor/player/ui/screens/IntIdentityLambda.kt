/*
 * Function object that returns its Int argument unchanged, so 5 maps to 5.
 */
package com.valbelor.player.ui.screens

internal object IntIdentityLambda : (Int) -> Int {
    override fun invoke(value: Int): Int = value
}
