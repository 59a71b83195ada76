/*
 * Maps a quick-access item to the id of its track.
 */
package com.valbelor.player.ui.screens

import com.valbelor.player.data.model.QuickAccessItem

internal object QuickAccessItemIdSelector : (QuickAccessItem) -> Any {
    override fun invoke(item: QuickAccessItem): Any = item.track.id
}
