/*
 * Returns a handler that opens the account dialog by setting its flag.
 */
package com.valbelor.player.ui.screens

import androidx.compose.runtime.MutableState

internal fun homeShowAccountAction(showAccountDialog: MutableState<Boolean>): () -> Unit {
    return {
        showAccountDialog.value = true
    }
}
