/*
 * One callable that runs onLogout and then onDismiss, in order.
 */
package com.valbelor.player.auth

internal class LogoutAndDismissB(
    private val onLogout: () -> Unit,
    private val onDismiss: () -> Unit,
) : () -> Unit {
    override fun invoke() { onLogout(); onDismiss() }
}
