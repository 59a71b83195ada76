/*
 * The screen shown in place of the app until the subscription manager says Authenticated. Signed
 * out it shows the login form with the server's last refusal; with a refused session it shows why,
 * with "check now" and "log out"; while a stored session is checked it only waits. isBusy disables
 * every action and shows a spinner while the server is asked.
 */
package com.valbelor.player.auth

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Draws only from state and isBusy, keeps no auth state of its own, and hands every action out as
 * a callback; the screen changes only when the caller passes a new state, such as after the
 * subscription manager updates authState.
 */
@Composable
fun TitoAuthGateScreen(
    appName: String,
    appTagline: String,
    state: TitoAuthState,
    isBusy: Boolean,
    onLogin: (String, String) -> Unit,
    onCheckNow: () -> Unit,
    onLogout: () -> Unit
) {
    Box(
        modifier = Modifier.fillMaxSize().background(Color(0xFF0C0C12)),
        contentAlignment = Alignment.Center
    ) {
        // widthIn caps the column before fillMaxWidth applies. On a narrow phone the column takes
        // the full width, while on a 1280dp-wide television it stays 420dp wide and centred by the
        // Box, with 24dp of padding inside.
        Column(
            modifier = Modifier.widthIn(max = 420.dp).fillMaxWidth().padding(24.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(14.dp)
        ) {
            Text(appName, color = Color.White, fontSize = 34.sp, fontWeight = FontWeight.Bold)
            Text(appTagline, color = Color(0xFF98A2B3), textAlign = TextAlign.Center)
            when (state) {
                is TitoAuthState.SignedOut -> LoginForm(state.message, isBusy, onLogin)
                is TitoAuthState.Denied -> {
                    // A refused session keeps its username, so the user sees which account was
                    // refused and can check it again without typing anything.
                    Text("Cuenta: ${state.username}", color = Color.White)
                    Text(state.message, color = Color(0xFFFF5252), textAlign = TextAlign.Center)
                    // Both buttons are off while a request runs, so this screen cannot start a
                    // second check or a logout in the middle of one.
                    Button(onClick = onCheckNow, enabled = !isBusy, modifier = Modifier.fillMaxWidth()) {
                        Text("Comprobar ahora")
                    }
                    OutlinedButton(onClick = onLogout, enabled = !isBusy, modifier = Modifier.fillMaxWidth()) {
                        Text("Cerrar sesión")
                    }
                }
                // Authenticated never reaches the gate; Checking only waits for the server.
                else -> Text("Comprobando tu suscripción…", color = Color(0xFF98A2B3))
            }
            // The spinner sits under whatever the current state shows, so it also appears below
            // the login form or the refusal while isBusy is true.
            if (isBusy) {
                CircularProgressIndicator(
                    modifier = Modifier.size(28.dp).semantics { contentDescription = "Conectando" },
                    color = MaterialTheme.colorScheme.primary
                )
            }
        }
    }
}

/**
 * Both fields use rememberSaveable, so typed text survives recreation such as a rotation.
 */
@Composable
private fun LoginForm(message: String?, isBusy: Boolean, onLogin: (String, String) -> Unit) {
    var username by rememberSaveable { mutableStateOf("") }
    var password by rememberSaveable { mutableStateOf("") }
    // showPass uses plain remember, so after recreation the password is hidden again.
    val showPass = remember { mutableStateOf(false) }
    // Both the icon and the toggle are built once around the same showPass holder, so they always
    // agree on the current visibility.
    val showPassIcon = remember { ShowPassIcon(showPass) }
    val toggleShowPass = remember { ShowPassToggleAction(showPass) }

    OutlinedTextField(
        value = username,
        onValueChange = { username = it },
        label = { Text("Usuario") },
        singleLine = true,
        enabled = !isBusy,
        modifier = Modifier.fillMaxWidth()
    )
    OutlinedTextField(
        value = password,
        onValueChange = { password = it },
        label = { Text("Contraseña") },
        singleLine = true,
        enabled = !isBusy,
        visualTransformation = if (showPass.value) VisualTransformation.None else PasswordVisualTransformation(),
        trailingIcon = {
            IconButton(
                onClick = toggleShowPass,
                modifier = Modifier.semantics { contentDescription = "Mostrar u ocultar contraseña" }
            ) { showPassIcon() }
        },
        modifier = Modifier.fillMaxWidth()
    )
    // A plain SignedOut() carries a null message, so nothing is shown before the first refusal.
    if (message != null) {
        Text(message, color = Color(0xFFFF5252), textAlign = TextAlign.Center)
    }
    // The username must hold a non-space character, but the password only has to be non-empty. A
    // username of "  " disables the button, while a password of " " enables it. The username is
    // sent as typed.
    Button(
        onClick = { onLogin(username, password) },
        enabled = !isBusy && username.isNotBlank() && password.isNotEmpty(),
        modifier = Modifier.fillMaxWidth()
    ) {
        Text("Iniciar sesión")
    }
}
