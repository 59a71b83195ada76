/*
 * Runs MusicRepository's search, trending, genre and suggestion calls against the stub services.
 * It tells which source answered from the ids, genres and stream URLs of the returned tracks.
 * Results are checked against the ids listed in stubs/catalogue.json, so a track that did not come
 * from the stubs fails the test. One test builds a second repository whose Invidious service
 * points at a host that never answers, forcing the fallback.
 */
package com.valbelor.player.data.repository

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import com.valbelor.player.Stubs
import com.valbelor.player.data.api.InvidiousApiService
import com.valbelor.player.data.api.RetrofitClient
import com.valbelor.player.data.model.GenreCatalog
import java.io.File
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

/** MusicRepository as the view model builds it (FavoritesManager, RetrofitClient's services) against the stubs. */
@RunWith(RobolectricTestRunner::class)
class MusicRepositoryTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()
    /**
     * Lazy so the stubs start the first time a test touches repo, just before MusicRepository is
     * constructed.
     */
    private val repo by lazy { Stubs.start(); MusicRepository(FavoritesManager(app), seedBias = 0) }
    /**
     * Reads the id field of every object in the catalogue JSON array into a set; the path is
     * relative to the working directory.
     */
    private val stubIds by lazy { JSONArray(File("stubs/catalogue.json").readText()).let { a -> (0 until a.length()).map { a.getJSONObject(it).getString("id") }.toSet() } }

    @Test fun searchFindsCatalogueTracksAndDropsClips() = runBlocking {
        // YouTube search first (runSearchTracks), Invidious in the member search; the 38-second teaser is filtered out.
        val viaYouTube = repo.runSearchTracks("Medellín de Noche").getOrThrow()
        // The YouTube path prefixes ids with yt_ and points the stream URL at latest_version with
        // the bare id.
        assertEquals("yt_Rf2Tg4YhUj1", viaYouTube.first().id)
        assertTrue(viaYouTube.first().streamUrl.contains("latest_version?id=Rf2Tg4YhUj1"))
        val viaInvidious = repo.searchTracks("Medellín de Noche").getOrThrow()
        assertEquals("Rf2Tg4YhUj1", viaInvidious.first().id)
        assertEquals("Búsqueda", viaInvidious.first().genre)
        // endsWith catches the teaser's id in both its yt_-prefixed and its bare form.
        assertFalse((viaYouTube + viaInvidious).any { it.id.endsWith("Vb3Nm5QwEr3") })
    }

    @Test fun searchFallsBackToDeezer() = runBlocking {
        // Words no video carries: YouTube and Invidious find nothing, Deezer answers.
        val deezer = repo.runSearchTracks("cuarteto niebla").getOrThrow()
        assertEquals(setOf("Bruma de Otoño", "Faro del Norte"), deezer.map { it.title }.toSet())
        assertTrue(deezer.all { it.id.startsWith("deezer_") && it.streamUrl.contains("dzcdn.net") })
        // An Invidious instance that does not answer: the member search goes on to Deezer.
        val down = Retrofit.Builder().baseUrl("https://invidious.down.example/").client(RetrofitClient.okHttpClient)
            .addConverterFactory(GsonConverterFactory.create()).build().create(InvidiousApiService::class.java)
        // Built without seedBias and with the unreachable Invidious service; every other
        // constructor argument takes its default.
        val found = MusicRepository(FavoritesManager(app), invidiousApi = down).searchTracks("acordeón medianoche").getOrThrow()
        assertEquals("Acordeón de Medianoche", found.first().title)
        assertTrue(found.first().id.startsWith("deezer_"))
    }

    @Test fun trendingAndLoadMoreComeFromTheServices() = runBlocking {
        val first = repo.getDynamicTrendingTracks().getOrThrow()
        assertTrue(first.size >= 8 && first.all { it.id in stubIds && it.durationSeconds in 75..600 })
        val more = repo.dynamicTrendingMoreFetch(2).getOrThrow()
        assertTrue(more.isNotEmpty() && more.all { it.id in stubIds })
        // getDynamicTrendingMore also tags its tracks with the Tendencia genre, whereas
        // dynamicTrendingMoreFetch is only checked for catalogue ids.
        assertTrue(repo.getDynamicTrendingMore(1).getOrThrow().all { it.id in stubIds && it.genre == "Tendencia" })
    }

    @Test fun genrePageAndNextPage() = runBlocking {
        val vallenato = GenreCatalog.allGenres.first { it.id == "vallenato" }
        val page1 = repo.getTracksByGenre(vallenato).getOrThrow()
        // Vq3LmR8dTa0 must be on the first vallenato page, and every track carries the display
        // genre Vallenato rather than the id.
        assertTrue(page1.any { it.id == "Vq3LmR8dTa0" } && page1.all { it.genre == "Vallenato" && it.id in stubIds })
        val page2 = repo.getTracksByGenrePage(2, vallenato).getOrThrow()
        assertTrue(page2.isNotEmpty() && page2.all { it.genre == "Vallenato" && it.id in stubIds })
    }

    @Test fun suggestionsFromTheServiceElseTheCatalog() {
        // The first suggestion for acor comes from the service's list.
        assertEquals("acordeón de medianoche", repo.fetchSearchSuggestions("acor").first())
        // The service knows no "Aventurero": the bundled catalog answers.
        assertEquals(listOf("Aventurero - Yeison Jiménez"), repo.fetchSearchSuggestions("Aventurero"))
    }
}
