/*
 * A no-op tab-selection callback; any NavTab it receives is ignored.
 */
package com.valbelor.player.ui.screens

import com.valbelor.player.NavTab

internal object NavTabSelectedHandler : (NavTab) -> Unit {
    override fun invoke(tab: NavTab) = Unit
}
