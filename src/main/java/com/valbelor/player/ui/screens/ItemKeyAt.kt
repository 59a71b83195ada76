/*
 * Turns a per-track key selector into a key function by index.
 */
package com.valbelor.player.ui.screens

import com.valbelor.player.data.model.Track

internal fun itemKeyAt(
    items: List<Track>,
    key: (Track) -> Any
): (Int) -> Any = { index ->
    key(items[index])
}
