/*
 * Index adapter that applies the receiver to items[index]; an index out of range throws.
 */
package com.valbelor.player.ui.screens

import com.valbelor.player.data.model.Track

internal infix fun ((Track) -> Any?).quickSelectionContentTypeAccessor(items: List<Track>): (Int) -> Any? = { index: Int ->
    this(items[index])
}
