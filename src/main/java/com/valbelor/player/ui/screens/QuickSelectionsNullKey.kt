/*
 * Key function that ignores its argument and always returns null.
 */
package com.valbelor.player.ui.screens

internal val QuickSelectionsNullKey: (Any) -> Nothing? = { null }
