/*
 * Turns a per-track function into one that looks tracks up by index.
 */
package com.valbelor.player.ui.screens

import com.valbelor.player.data.model.Track

internal infix fun ((Track) -> Any).quickSelectionKeyAccessor(items: List<Track>): (Int) -> Any = { index: Int ->
    this(items[index])
}
