/*
 * Drives CloudSyncManager's pull against the stub sync endpoint. The test first POSTs a server
 * copy, gives the local managers their own favorites, search and play history, and then pulls with
 * a bearer token. It checks both the merged local state and the copy the server holds afterwards.
 * All the managers share one application context and are passed to CloudSyncManager, whose merge
 * shows up in their StateFlows.
 */
package com.valbelor.player.data.repository

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.valbelor.player.Stubs
import com.valbelor.player.auth.TitoSubscriptionManager
import com.valbelor.player.data.model.Playlist
import com.valbelor.player.data.model.Track
import kotlinx.coroutines.runBlocking
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

// Behind the gate: the stand-in never grants a session, so the pull is started with a token directly
@RunWith(RobolectricTestRunner::class)
class CloudSyncTest {
    /**
     * Builds a track whose title is T followed by the id and whose stream URL embeds the id; only
     * ids are compared below.
     */
    private fun track(id: String) = Track(id, "T$id", "Ana", "Pop", 200, "", "https://h/$id.mp3")

    @Test fun pullMergesTheServerCopyIntoTheManagersAndPushesTheMergeBack() = runBlocking {
        val url = Stubs.start() + "/cuentas.musicgo.example/api/app/sync"
        val http = OkHttpClient()
        val gson = Gson()
        val app = ApplicationProvider.getApplicationContext<Application>()
        val favorites = FavoritesManager(app)
        val playlists = PlaylistManager(app)
        val taste = UserTasteManager(app, favorites)
        favorites.toggleFavorite(track("loc"))
        favorites.addSearchQuery("salsa")
        // Two local plays of loc give a local count of 2, which beats the server's 1 for the same
        // id.
        taste.recordTrackPlayed(track("loc"))
        taste.recordTrackPlayed(track("loc"))
        val subscription = TitoSubscriptionManager(app, "music") {}
        val sync = CloudSyncManager(app, subscription, favorites, playlists, taste)

        // The nanoTime suffix gives each run a token that has not been used before.
        val token = "tok-" + System.nanoTime()
        val seed = JsonObject().apply {
            addProperty("appId", "music")
            add("data", JsonObject().apply {
                add("favorites", gson.toJsonTree(listOf(track("c1"))))
                add("playlists", gson.toJsonTree(listOf(
                    Playlist("p1", "mis exitos titomusic", tracks = listOf(track("c1"))),
                    Playlist("p2", "Rock", tracks = listOf(track("c2"))))))
                add("recentSearches", gson.toJsonTree(listOf("bachata")))
                add("playCounts", JsonParser.parseString("""{"loc": 1, "c2": "3"}"""))
                add("recentlyPlayed", gson.toJsonTree(listOf(track("c2"))))
            })
        }
        // The seed is posted with the same bearer token the pull uses; the response is closed
        // unread.
        http.newCall(Request.Builder().url(url).header("Authorization", "Bearer $token")
            .post(seed.toString().toRequestBody("application/json".toMediaType())).build()).execute().close()

        sync.pullAndMergeSync(token)

        // Server entries come ahead of local ones: c1 then loc for favorites, and bachata then
        // salsa for searches.
        assertEquals(listOf("c1", "loc"), favorites.favoriteTracks.value.map { it.id })
        assertEquals(listOf("bachata", "salsa"), favorites.recentSearches.value)
        // The server's lowercase playlist name comes back as Mis Exitos TitoMusic, while Rock is
        // left unchanged.
        assertEquals(listOf("Mis Exitos TitoMusic" to listOf("c1"), "Rock" to listOf("c2")),
            playlists.playlists.value.map { it.name to it.tracks.map { t -> t.id } })
        // The larger count wins on each side; a numeric string counts.
        assertEquals(mapOf("loc" to 2, "c2" to 3), taste.getPlayCountsMap())
        // Recently played likewise puts the server's c2 before the local loc.
        assertEquals(listOf("c2", "loc"), taste.recentlyPlayed.value.map { it.id })

        // Reading the server copy again with appId=music shows the merge was pushed back, not only
        // applied locally.
        val back = http.newCall(Request.Builder().url("$url?appId=music").header("Authorization", "Bearer $token").build())
            .execute().use { JsonParser.parseString(it.body!!.string()).asJsonObject.getAsJsonObject("data") }
        assertEquals(listOf("c1", "loc"), back.getAsJsonArray("favorites").map { it.asJsonObject["id"].asString })
        assertEquals(listOf("Mis Exitos TitoMusic", "Rock"), back.getAsJsonArray("playlists").map { it.asJsonObject["name"].asString })
        assertEquals(listOf("bachata", "salsa"), back.getAsJsonArray("recentSearches").map { it.asString })
        assertEquals(mapOf("loc" to 2, "c2" to 3), back.getAsJsonObject("playCounts").entrySet().associate { it.key to it.value.asInt })
        assertEquals(listOf("c2", "loc"), back.getAsJsonArray("recentlyPlayed").map { it.asJsonObject["id"].asString })
    }
}
