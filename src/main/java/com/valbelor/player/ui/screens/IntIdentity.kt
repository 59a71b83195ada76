/*
 * Returns its Int argument unchanged, as one shared lambda value.
 */
package com.valbelor.player.ui.screens

internal val intIdentity: (Int) -> Int = { it }
