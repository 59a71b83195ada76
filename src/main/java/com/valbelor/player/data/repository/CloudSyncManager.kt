/*
 * Keeps the user's favorites, playlists, recent searches, play counts and recently played tracks
 * in step with a server, per signed-in session. Sign-in starts a pull: the server's copy is
 * fetched, each part is handed to its manager to merge, and the merged local state is posted back.
 * Local changes reach the server through a debounced push that only fires after 3.5 seconds
 * without another trigger. The isSyncing flag stops overlapping pulls, and all network work runs
 * on the IO scope.
 */
package com.valbelor.player.data.repository

import android.content.Context
import android.util.Log
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.google.gson.reflect.TypeToken
import com.valbelor.player.auth.TitoAuthState
import com.valbelor.player.auth.TitoSubscriptionManager
import com.valbelor.player.data.api.HostOverride
import com.valbelor.player.data.model.Playlist
import com.valbelor.player.data.model.Track
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

class CloudSyncManager(
    private val context: Context,
    private val subscriptionManager: TitoSubscriptionManager,
    private val favoritesManager: FavoritesManager,
    private val playlistManager: PlaylistManager,
    private val userTasteManager: UserTasteManager
) {
    /**
     * SupervisorJob keeps one failed sync coroutine from cancelling the auth collector or later
     * pushes, and IO suits the blocking OkHttp execute() calls.
     */
    private val scope = CoroutineScope(Dispatchers.IO + SupervisorJob())
    private val gson = Gson()
    /**
     * Each blocking call can hang for up to 8 seconds to connect and 10 seconds per read or write
     * before throwing into the catch blocks below.
     */
    private val httpClient = OkHttpClient.Builder()
        .addInterceptor(HostOverride.interceptor)
        .connectTimeout(8, TimeUnit.SECONDS)
        .readTimeout(10, TimeUnit.SECONDS)
        .writeTimeout(10, TimeUnit.SECONDS)
        .build()

    /**
     * Kept so the next trigger can cancel a push that is still waiting out its delay.
     */
    private var debouncedPushJob: Job? = null
    private var lastSyncTimestamp: Long = 0L
    /**
     * Set for the whole pull, merge and push, and cleared in finally, so a second pullAndMergeSync
     * returns at once instead of queueing.
     */
    private val isSyncing = AtomicBoolean(false)

    init {
        // Automatically pull sync when Tito's Auth State gets Authenticated!
        scope.launch {
            // collectLatest cancels the handler for an older state when a new one arrives, so only
            // the newest Authenticated session drives a pull.
            subscriptionManager.authState.collectLatest { state ->
                if (state is TitoAuthState.Authenticated) {
                    pullAndMergeSync(state.session.token)
                }
            }
        }
    }

    // Call this whenever local favorites, playlists, or user tastes change!
    fun triggerDebouncedSync() {
        // Calls at 0, 1 and 2 seconds leave only the last job alive, giving one push at 5.5
        // seconds.
        debouncedPushJob?.cancel()
        debouncedPushJob = scope.launch {
            delay(3500L) // Wait 3.5 seconds of quietness before pushing to server
            // The session is read after the delay, so the push uses the token current at send
            // time; if signed out by then, nothing is sent.
            val session = subscriptionManager.currentSession() ?: return@launch
            pushSync(session.token)
        }
    }

    /**
     * Pulls and merges the cloud state, then pushes the merged state back, right now.
     */
    suspend fun syncNow(): Unit = withContext(Dispatchers.IO) {
        // Without a session this returns with no network call.
        val session = subscriptionManager.currentSession() ?: return@withContext
        pullAndMergeSync(session.token)
    }

    internal suspend fun pullAndMergeSync(token: String): Unit = withContext(Dispatchers.IO) {
        if (!isSyncing.compareAndSet(false, true)) return@withContext
        try {
            val getUrl = "${subscriptionManager.serverUrl}/api/app/sync?appId=music"
            val getRequest = Request.Builder()
                .url(getUrl)
                .header("Authorization", "Bearer $token")
                .get()
                .build()
            
            val response = httpClient.newCall(getRequest).execute()
            if (response.isSuccessful) {
                // An empty or non-object body makes asJsonObject throw, which jumps to the catch,
                // so the push below is skipped too.
                val bodyText = response.body?.string()
                val bodyJson = JsonParser.parseString(bodyText ?: "").asJsonObject
                // Merging needs "ok" to be true and a non-null "data"; otherwise nothing is
                // merged, but local state is still pushed.
                if (bodyJson.get("ok")?.asBoolean == true && bodyJson.has("data") && !bodyJson.get("data").isJsonNull) {
                    val dataJson = bodyJson.getAsJsonObject("data")
                    
                    // Favorites Track Merging
                    if (dataJson.has("favorites")) {
                        // The TypeToken keeps the List<Track> element type, which erasure would
                        // otherwise lose, so Gson builds Track objects.
                        val type = object : TypeToken<List<Track>>() {}.type
                        // A JSON null for favorites yields null from Gson and becomes an empty
                        // list, so the merge still runs.
                        val cloudFavorites = gson.fromJson<List<Track>>(dataJson.get("favorites"), type) ?: emptyList()
                        favoritesManager.mergeFavoritesFromCloud(cloudFavorites)
                    }
                    
                    // Playlists Merging
                    if (dataJson.has("playlists")) {
                        val type = object : TypeToken<List<Playlist>>() {}.type
                        val cloudPlaylists = gson.fromJson<List<Playlist>>(dataJson.get("playlists"), type) ?: emptyList()
                        playlistManager.mergePlaylistsFromCloud(cloudPlaylists)
                    }
                    
                    // Recent Searches Merging
                    if (dataJson.has("recentSearches")) {
                        val type = object : TypeToken<List<String>>() {}.type
                        val cloudSearches = gson.fromJson<List<String>>(dataJson.get("recentSearches"), type) ?: emptyList()
                        favoritesManager.mergeRecentSearchesFromCloud(cloudSearches)
                    }
                    
                    // User Tastes and Play Counts Merging
                    val cloudPlayCounts = if (dataJson.has("playCounts")) {
                        // With Any as the value type, Gson turns JSON numbers into Double, so the
                        // merge receives doubles for play counts.
                        val type = object : TypeToken<Map<String, Any>>() {}.type
                        gson.fromJson<Map<String, Any>>(dataJson.get("playCounts"), type)
                    } else null
                    
                    val cloudRecentlyPlayed = if (dataJson.has("recentlyPlayed")) {
                        val type = object : TypeToken<List<Track>>() {}.type
                        gson.fromJson<List<Track>>(dataJson.get("recentlyPlayed"), type)
                    } else null
                    
                    // This runs whenever data is present, even if both arguments are null.
                    userTasteManager.mergeFromCloud(cloudPlayCounts, cloudRecentlyPlayed)
                    
                    lastSyncTimestamp = System.currentTimeMillis()
                }
            } else response.close()
            
            // Upload the merged state back to server so everything is completely in sync
            pushSync(token)
            
        } catch (e: Exception) {
            android.util.Log.w("CloudSyncManager", "Error in pullAndMergeSync: ${e.message}")
        } finally {
            // Clearing here, including on cancellation from collectLatest, keeps a failed pull
            // from blocking every later sync.
            isSyncing.set(false)
        }
    }

    /**
     * There is no isSyncing check here, so a debounced push can overlap a pull; failures are only
     * logged and never retried.
     */
    private suspend fun pushSync(token: String): Unit = withContext(Dispatchers.IO) {
        try {
            val postUrl = "${subscriptionManager.serverUrl}/api/app/sync"
            val payload = JsonObject().apply {
                addProperty("appId", "music")
                add("data", JsonObject().apply {
                    add("favorites", gson.toJsonTree(favoritesManager.favoriteTracks.value))
                    add("playlists", gson.toJsonTree(playlistManager.playlists.value))
                    add("recentSearches", gson.toJsonTree(favoritesManager.recentSearches.value))
                    add("playCounts", gson.toJsonTree(userTasteManager.getPlayCountsMap()))
                    // Only the first 30 recently played tracks are uploaded.
                    add("recentlyPlayed", gson.toJsonTree(userTasteManager.recentlyPlayed.value.take(30)))
                })
            }
            
            val requestBody = payload.toString().toRequestBody("application/json".toMediaType())
            val postRequest = Request.Builder()
                .url(postUrl)
                .header("Authorization", "Bearer $token")
                .post(requestBody)
                .build()
                
            val postResponse = httpClient.newCall(postRequest).execute()
            // The timestamp moves only on a 2xx reply; other replies change nothing.
            if (postResponse.isSuccessful) {
                lastSyncTimestamp = System.currentTimeMillis()
            }
            postResponse.close()
        } catch (e: Exception) {
            android.util.Log.w("CloudSyncManager", "Error in pushSync: ${e.message}")
        }
    }
}
