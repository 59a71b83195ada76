/*
 * Combines two callbacks into one action: log out, then dismiss.
 */
package com.valbelor.player.auth

internal class LogoutAndDismiss(
    private val onLogout: () -> Unit,
    private val onDismiss: () -> Unit,
) : () -> Unit {
    override fun invoke() { onLogout(); onDismiss() }
}
