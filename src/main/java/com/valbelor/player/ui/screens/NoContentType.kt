/*
 * A content-type selector that gives every track null, so all items share one type.
 */
package com.valbelor.player.ui.screens

import com.valbelor.player.data.model.Track

internal val NoContentType: (Track) -> Any? = {
    null
}
