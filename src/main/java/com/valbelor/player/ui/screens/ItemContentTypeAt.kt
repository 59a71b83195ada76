/*
 * Looks up the content type of the item at an index, which must be in range.
 */
package com.valbelor.player.ui.screens

import com.valbelor.player.data.model.Track

internal fun itemContentTypeAt(
    items: List<Track>,
    contentType: (Track) -> Any?
): (Int) -> Any? = { index ->
    contentType(items[index])
}
