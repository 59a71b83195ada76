/*
 * The states the subscription gate moves through, and the session a sign-in leaves behind. Only
 * Authenticated opens the app; every other state is drawn by TitoAuthGateScreen as it is.
 */
package com.valbelor.player.auth

/**
 * Sesión de suscripción emitida por el servidor de cuentas. The token goes out as a Bearer token
 * (cloud sync); plan and expiresAt (epoch millis, 0 when unknown) are what the account dialog shows.
 */
data class TitoSession(
    val token: String,
    val username: String,
    val plan: String = "",
    val expiresAt: Long = 0L,
)

sealed class TitoAuthState {
    /** A stored session is being checked with the server; the gate waits. */
    data object Checking : TitoAuthState()

    /** No session: the gate shows the login form, with the server's last refusal if any. */
    data class SignedOut(val message: String? = null) : TitoAuthState()

    /** A session is stored but the server refused it (expired, blocked...): check again or log out. */
    data class Denied(val username: String, val message: String) : TitoAuthState()

    /**
     * A data class, so a re-verification that changes nothing is not a new value and does not
     * start another cloud sync.
     */
    data class Authenticated(val session: TitoSession) : TitoAuthState()
}
