/*
 * Callable that flips the shared password-visibility state each time it runs.
 */
package com.valbelor.player.auth

import androidx.compose.runtime.MutableState

internal class ShowPassToggleAction(
    private val showPass: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() { showPass.value = !showPass.value }
}
