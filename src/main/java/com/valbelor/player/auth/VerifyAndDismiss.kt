/*
 * Combines two callbacks into one action: verify, then dismiss.
 */
package com.valbelor.player.auth

internal class VerifyAndDismiss(
    private val onVerifyNow: () -> Unit,
    private val onDismiss: () -> Unit,
) : () -> Unit {
    override fun invoke() { onVerifyNow(); onDismiss() }
}
