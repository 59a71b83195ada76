/*
 * One callable running onVerifyNow and then onDismiss, in that order.
 */
package com.valbelor.player.auth

internal class VerifyAndDismissB(
    private val onVerifyNow: () -> Unit,
    private val onDismiss: () -> Unit,
) : () -> Unit {
    override fun invoke() { onVerifyNow(); onDismiss() }
}
