/*
 * The subscription check of the app. The session a sign-in returns is kept in private shared
 * preferences as Gson JSON and checked again with the account server at start, on every resume and
 * on demand. Only a session the server accepts gives Authenticated; a refusal, an error page or no
 * connection leaves the gate shown with the server's message, and pauses playback. All network
 * work runs on the IO scope and raises isBusy while it runs.
 */
package com.valbelor.player.auth

import android.content.Context
import android.content.SharedPreferences
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.valbelor.player.data.api.HostOverride
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

class TitoSubscriptionManager(
    context: Context,
    private val appId: String,
    private val onPausePlayback: () -> Unit
) {
    /** The account server, also the host of the cloud sync endpoint (no trailing slash). */
    val serverUrl: String = "https://cuentas.musicgo.example"

    private val prefs: SharedPreferences = context.getSharedPreferences("tito_subscription_prefs", Context.MODE_PRIVATE)
    private val gson = Gson()
    private val keySession = "saved_session_json"
    private val scope = CoroutineScope(Dispatchers.IO + SupervisorJob())
    private val httpClient = OkHttpClient.Builder()
        .addInterceptor(HostOverride.interceptor)
        .connectTimeout(8, TimeUnit.SECONDS)
        .readTimeout(10, TimeUnit.SECONDS)
        .build()

    private var session: TitoSession? = loadSession()

    private val _authState = MutableStateFlow<TitoAuthState>(
        if (session != null) TitoAuthState.Checking else TitoAuthState.SignedOut()
    )
    val authState: StateFlow<TitoAuthState> = _authState.asStateFlow()

    private val _isBusy = MutableStateFlow(false)
    val isBusy: StateFlow<Boolean> = _isBusy.asStateFlow()

    init {
        // A stored session opens nothing by itself: it waits in Checking for the server's answer.
        verifyNow()
    }

    /** The session while access is granted, else null (nothing is synced behind the gate). */
    fun currentSession(): TitoSession? = (_authState.value as? TitoAuthState.Authenticated)?.session

    fun login(username: String, password: String) {
        if (_isBusy.value) return
        _isBusy.value = true
        scope.launch {
            val reply = call("/api/app/login", null, JsonObject().apply {
                addProperty("username", username.trim())
                addProperty("password", password)
            })
            val granted = reply.grantedSession()
            if (granted != null) {
                saveSession(granted)
                _authState.value = TitoAuthState.Authenticated(granted)
            } else {
                _authState.value = TitoAuthState.SignedOut(reply.message())
            }
            _isBusy.value = false
        }
    }

    /** Checks the stored session again; without one there is nothing to check. */
    fun verifyNow() {
        val current = session ?: return
        if (_isBusy.value) return
        _isBusy.value = true
        scope.launch {
            val reply = call("/api/app/verify", current.token, JsonObject())
            val granted = reply.grantedSession()
            if (granted != null) {
                saveSession(granted)
                _authState.value = TitoAuthState.Authenticated(granted)
                _isBusy.value = false
            } else {
                _authState.value = TitoAuthState.Denied(current.username, reply.message())
                _isBusy.value = false
                // Access is lost: playback stops too (the controller lives on the main thread).
                withContext(Dispatchers.Main) { onPausePlayback() }
            }
        }
    }

    fun onAppResumed() {
        verifyNow()
    }

    fun logout() {
        session = null
        prefs.edit().remove(keySession).apply()
        _authState.value = TitoAuthState.SignedOut()
        onPausePlayback()
    }

    /**
     * Posts [body] (with the appId) to the account server. Any failure comes back as a refusal
     * carrying the message the gate shows.
     */
    private fun call(path: String, token: String?, body: JsonObject): JsonObject {
        body.addProperty("appId", appId)
        return try {
            val builder = Request.Builder()
                .url(serverUrl + path)
                .post(body.toString().toRequestBody("application/json".toMediaType()))
            if (token != null) builder.header("Authorization", "Bearer $token")
            httpClient.newCall(builder.build()).execute().use { response ->
                JsonParser.parseString(response.body?.string().orEmpty()).asJsonObject
            }
        } catch (e: Exception) {
            JsonObject().apply { addProperty("message", "No se pudo conectar con el servidor de cuentas") }
        }
    }

    /** The session of an accepting reply {"ok": true, "session": {...}}, else null. */
    private fun JsonObject.grantedSession(): TitoSession? {
        if (get("ok")?.takeIf { it.isJsonPrimitive }?.asBoolean != true) return null
        return runCatching { gson.fromJson(getAsJsonObject("session"), TitoSession::class.java) }.getOrNull()
            ?.takeIf { !it.token.isNullOrBlank() }
    }

    private fun JsonObject.message(): String =
        get("message")?.takeIf { it.isJsonPrimitive }?.asString ?: "Acceso denegado por el servidor de cuentas"

    private fun loadSession(): TitoSession? {
        val json = prefs.getString(keySession, null)
        if (json.isNullOrBlank()) return null
        return runCatching { gson.fromJson(json, TitoSession::class.java) }.getOrNull()
    }

    private fun saveSession(newSession: TitoSession) {
        session = newSession
        prefs.edit().putString(keySession, gson.toJson(newSession)).apply()
    }
}
