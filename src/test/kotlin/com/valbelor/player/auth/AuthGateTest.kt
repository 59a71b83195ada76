/*
 * Drives TitoAuthGateScreen against a real TitoSubscriptionManager that talks to the Stubs server,
 * wired as MainActivity wires it. The gate helper counts every call of the manager's pause
 * callback and records each isBusy value, so tests can assert exact busy sequences. The tests
 * cover a login that the server refuses, a stored session that is refused and then rechecked and
 * logged out, the busy look alone, and the account dialog's callbacks.
 */
package com.valbelor.player.auth

import android.app.Application
import android.os.Looper.getMainLooper
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import com.valbelor.player.Stubs
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AuthGateTest {
    @get:Rule val compose = createComposeRule()
    private val app get() = ApplicationProvider.getApplicationContext<Application>()
    /**
     * Incremented by the callback handed to the manager; tests read it to count how often playback
     * was asked to pause.
     */
    private var pauses = 0
    /** Every isBusy value, recorded on the thread that sets it. */
    private val busy = CopyOnWriteArrayList<Boolean>()

    /** The gate wired to a real manager as MainActivity wires it. */
    private fun gate(): TitoSubscriptionManager {
        // The server has to be running and the setting pointing at it before the manager builds
        // its client.
        Stubs.start()
        val manager = TitoSubscriptionManager(app, "music") { pauses++ }
        // An Unconfined collector runs on whichever thread sets the value, and a StateFlow first
        // delivers its current value, so each recorded list starts with the initial false.
        CoroutineScope(Dispatchers.Unconfined).launch { manager.isBusy.collect { busy += it } }
        compose.setContent {
            val state by manager.authState.collectAsState()
            val isBusy by manager.isBusy.collectAsState()
            TitoAuthGateScreen("MusicGo", "Tu música y videos sin límites", state, isBusy,
                { u, p -> manager.login(u, p) }, { manager.verifyNow() }, { manager.logout() })
        }
        return manager
    }

    /**
     * Waits up to ten seconds for any node showing exactly this text.
     */
    private fun waitForText(text: String) =
        compose.waitUntil(10_000) { compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

    /** Runs what the manager posted to the main thread (the pause) until [done]. */
    private fun waitFor(done: () -> Boolean) = compose.waitUntil(10_000) { shadowOf(getMainLooper()).idle(); done() }

    @Test fun loginIsRefusedByTheServerAndTheGateStays() {
        val manager = gate()
        compose.onNodeWithText("Usuario").performTextInput("ana")
        compose.onNodeWithText("Contraseña").performTextInput("clave123")
        // The password is hidden until the visibility toggle is clicked, after which its text is
        // findable.
        compose.onNodeWithText("clave123").assertDoesNotExist()
        compose.onNodeWithContentDescription("Mostrar u ocultar contraseña").performClick()
        compose.onNodeWithText("clave123").assertExists()
        compose.onNodeWithText("Iniciar sesión").performClick()
        val refusal = "La cuenta «ana» no tiene una suscripción activa para music."
        waitForText(refusal)
        // The refusal text can appear before busy clears, so the test waits for busy to drop
        // before checking that the button is enabled again.
        waitFor { !manager.isBusy.value }
        compose.onNodeWithText("Iniciar sesión").assertIsEnabled()
        assertEquals(TitoAuthState.SignedOut(refusal), manager.authState.value)
        // Initial value, then true while the login request runs, then false once it is refused.
        assertEquals(listOf(false, true, false), busy)
    }

    @Test fun storedSessionIsRefusedThenCheckNowAndLogoutFromTheGate() {
        // The session JSON is stored before gate() builds the manager, so the manager starts
        // already signed in as ana and verifies that session with the server.
        val prefs = app.getSharedPreferences("tito_subscription_prefs", 0)
        prefs.edit().putString("saved_session_json", """{"token":"t-ana","username":"ana"}""").commit()
        val manager = gate()
        waitForText("Tu suscripción a music no está activa. Renuévala para seguir.")
        compose.onNodeWithText("Cuenta: ana").assertExists()
        // The refused verification pauses playback once.
        waitFor { pauses == 1 }
        // Dropping earlier values leaves only the transitions caused by the check-now click.
        busy.clear()
        compose.onNodeWithText("Comprobar ahora").performClick()
        waitFor { pauses == 2 }
        assertEquals(listOf(true, false), busy)
        // Logout pauses a third time, returns to the default signed-out state and removes the
        // stored session.
        compose.onNodeWithText("Cerrar sesión").performClick()
        compose.onNodeWithText("Iniciar sesión").assertExists()
        assertEquals(3, pauses)
        assertEquals(TitoAuthState.SignedOut(), manager.authState.value)
        assertNull(prefs.getString("saved_session_json", null))
    }

    /**
     * Shows the screen with no manager behind it, so only the busy flag decides the progress
     * indicator and the disabled button.
     */
    @Test fun busyDisablesTheGateAndShowsProgress() {
        compose.setContent {
            TitoAuthGateScreen("MusicGo", "", TitoAuthState.Denied("ana", "x"), true, { _, _ -> }, {}, {})
        }
        compose.onNodeWithContentDescription("Conectando").assertExists()
        compose.onNodeWithText("Comprobar ahora").assertIsNotEnabled()
    }

    @Test fun accountDialogRefreshAndLogoutEachDismiss() {
        val calls = mutableListOf<String>()
        compose.setContent {
            TitoAccountStatusDialog("MusicGo", TitoSession("t", "ana", "Premium"),
                { calls += "dismiss" }, { calls += "refresh" }, { calls += "logout" })
        }
        compose.onNodeWithText("Usuario: ana").assertExists()
        compose.onNodeWithText("Verificar ahora").performClick()
        compose.onNodeWithText("Cerrar sesión").performClick()
        // Refresh and logout each run their own callback first and then dismiss.
        assertEquals(listOf("refresh", "dismiss", "logout", "dismiss"), calls)
    }
}
