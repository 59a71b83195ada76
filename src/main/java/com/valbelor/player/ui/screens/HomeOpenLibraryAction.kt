/*
 * Returns a handler that switches to the library tab when invoked.
 */
package com.valbelor.player.ui.screens

import com.valbelor.player.NavTab

internal fun homeOpenLibraryAction(onNavigateToTab: (NavTab) -> Unit): () -> Unit {
    return {
        onNavigateToTab(NavTab.LIBRARY)
    }
}
