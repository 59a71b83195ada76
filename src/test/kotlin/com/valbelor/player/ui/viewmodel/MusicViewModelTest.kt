/*
 * Exercises MusicViewModel against the real MusicApplication managers, the bound playback service
 * and local stubs, covering artist mixes, search, mood chips, favourites, playlists, downloads,
 * genres and the home refresh. The view model comes from a ViewModelProvider over a test-owned
 * ViewModelStore, so clearing the store in tearDown runs its onCleared before the host is
 * destroyed. Asynchronous results are awaited with `idleUntil`, which polls a condition up to a
 * time limit. Stub-served tracks are recognised by their ids from stubs/catalogue.json.
 */
package com.valbelor.player.ui.viewmodel

import android.widget.Toast
import androidx.compose.runtime.mutableStateOf
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStore
import com.valbelor.player.MusicApplication
import com.valbelor.player.PlaybackHost
import com.valbelor.player.Stubs
import com.valbelor.player.data.model.GenreCatalog
import com.valbelor.player.data.model.TitoMusicCatalog
import com.valbelor.player.data.model.Track
import com.valbelor.player.idleUntil
import com.valbelor.player.ui.components.AddTrackToPlaylistAction
import com.valbelor.player.ui.components.CreatePlaylistAndAdd
import java.io.File
import org.json.JSONArray
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast

/** MusicViewModel as the activity builds it, on MusicApplication's managers, the bound service and the stubs. */
@RunWith(RobolectricTestRunner::class)
class MusicViewModelTest {
    private val store = ViewModelStore()
    private lateinit var host: PlaybackHost
    private lateinit var vm: MusicViewModel
    /**
     * Read once on first use from a path relative to the working directory; this is the set of ids
     * that only the stub server returns.
     */
    private val stubIds by lazy { JSONArray(File("stubs/catalogue.json").readText()).let { a -> (0 until a.length()).map { a.getJSONObject(it).getString("id") }.toSet() } }

    /**
     * Stub tracks are 240 s long, and their stream URL does not yet carry "local=true"; the
     * prepared URL adds it, as the download test shows.
     */
    private fun stubTrack(id: String, title: String, artist: String, genre: String) = Track(id, title, artist, genre, 240, "",
        "https://yt.stream-host.example/latest_version?id=$id&itag=140")

    @Before fun setUp() {
        Stubs.start()
        host = PlaybackHost(MusicApplication.instance)
        host.connectedManager()
        vm = ViewModelProvider(store, ViewModelProvider.NewInstanceFactory())[MusicViewModel::class.java]
    }

    @After fun tearDown() { store.clear(); host.destroy() }

    /**
     * The seed is paused right away, so the queue is only built by the mix loading, not by
     * playback moving on.
     */
    @Test fun artistMixFillsTheRelatedQueueAndGrowsItWhenTwoOrFewerRemain() {
        val seed = stubTrack("Mn0Qa3WsEd_", "Perreo en Laureles", "Nico Flow", "Reggaeton Urbano")
        vm.playTrack(seed)
        vm.pauseAudio() // the stub tones are short: hold the seed while its mix loads
        val queue = { vm.playerState.value.currentPlaylist }
        assertTrue(idleUntil(20_000) { queue().size > 5 && vm.relatedTracks.value.isNotEmpty() })
        assertEquals(seed.id, queue().first().id)
        // The queue is the seed followed by relatedTracks in the same order, so relatedTracks
        // never contains the seed.
        assertEquals(vm.relatedTracks.value.map { it.id }, queue().drop(1).map { it.id })
        // The artist's other song comes from the YouTube search; every queued stream passed prepareStreamTrack.
        assertTrue(queue().any { it.id == "yt_Ik6Ol8PzXc2" } && queue().all { !it.streamUrl.contains("latest_version") || it.streamUrl.contains("local=true") })
        val before = queue().size
        // Jumping to the second-to-last track and then skipping lands on the last one, which is
        // the trigger for growing the queue.
        vm.playFromMix(queue()[before - 2], autoPlay = false)
        vm.skipNext(autoPlay = false)
        // On the last track the collector appends more of the seed's mix, without repeats.
        assertTrue(idleUntil(20_000) { queue().size > before })
        assertEquals(queue().size, queue().distinctBy { it.id }.size)
        // relatedTracks has no seed, so queue index `before` matches related index `before - 1`;
        // with before = 6, queue[6..] equals related[5..].
        assertEquals(queue().drop(before).map { it.id }, vm.relatedTracks.value.drop(before - 1).map { it.id })
    }

    /**
     * Suggestions come from the partial query, and submitting trims the query, stores it as the
     * latest recent search and clears the suggestions.
     */
    @Test fun searchSuggestsWhileTypingThenFindsResultsAndRemembersTheQuery() {
        vm.onSearchQueryChanged("acor")
        assertTrue(idleUntil(5_000) { vm.searchSuggestions.value.isNotEmpty() })
        assertEquals("acordeón de medianoche", vm.searchSuggestions.value.first())
        vm.submitSearch("  Medellín de Noche ")
        assertEquals("Medellín de Noche", vm.searchQuery.value)
        assertTrue(vm.hasSubmittedSearch.value && vm.searchSuggestions.value.isEmpty())
        assertEquals("Medellín de Noche", vm.recentSearches.value.first())
        assertTrue(idleUntil(10_000) { !vm.isSearching.value && vm.searchResults.value.isNotEmpty() })
        // YouTube first; the 38-second teaser is dropped.
        val ids = vm.searchResults.value.map { it.id }
        assertTrue("yt_Rf2Tg4YhUj1" in ids && "yt_Vb3Nm5QwEr3" !in ids)
        // Clearing the query empties the results and resets the submitted flag immediately, with
        // no wait.
        vm.onSearchQueryChanged("")
        assertTrue(vm.searchResults.value.isEmpty() && !vm.hasSubmittedSearch.value)
        // a search closed or cleared before its answer arrives stays empty
        vm.submitSearch("Medellín de Noche"); vm.closeSearch()
        assertFalse(idleUntil(2_000) { vm.searchResults.value.isNotEmpty() || vm.isSearching.value })
        vm.submitSearch("Medellín de Noche"); vm.onSearchQueryChanged("")
        assertFalse(idleUntil(2_000) { vm.searchResults.value.isNotEmpty() || vm.isSearching.value })
    }

    @Test fun moodChipFillsTheHomeSectionsAndTogglesOff() {
        // The filtered quickSelections is checked at once, while quickAccess only gains the stub
        // video after the searches finish.
        vm.selectMoodChip("Urbano")
        assertEquals("Urbano", vm.selectedMoodChip.value)
        // The catalog answers at once; the searches add the matching videos later.
        assertTrue(vm.quickSelections.value.all { it.genre.contains("Urbano", true) || it.genre.contains("Reggaeton", true) || it.genre.contains("Dembow", true) })
        assertTrue(idleUntil(15_000) { vm.quickAccess.value.any { it.track.id == "yt_Mn0Qa3WsEd_" } })
        // Catalog entries plus the search additions stay at 27 or fewer.
        assertTrue(vm.quickAccess.value.size <= 27)
        // Selecting the active chip again deselects it and restores the unfiltered catalog
        // selections.
        vm.selectMoodChip("Urbano")
        assertEquals(null, vm.selectedMoodChip.value)
        assertEquals(TitoMusicCatalog.quickSelections, vm.quickSelections.value)
    }

    @Test fun favoriteReachesEveryListAndThePlayer() {
        val track = vm.dailyDiscoveries.value.first()
        val next = vm.forgottenFavorites.value.first()
        vm.playTrack(track, listOf(track, next), useArtistMix = false)
        // With the current track at the head of the given list, the related list holds only the
        // tracks after it.
        assertEquals(listOf(next.id), vm.relatedTracks.value.map { it.id })
        val lists = listOf(vm.trendingTracks, vm.quickSelections, vm.trendingForYou, vm.dailyDiscoveries,
            vm.forgottenFavorites, vm.genreTracks, vm.searchResults, vm.relatedTracks)
        // Collects the isFavorite flag of every copy of a track id across the feeds, the mix seed,
        // the current track and the queue.
        val flags = { id: String -> lists.flatMap { it.value }.filter { it.id == id }.map { it.isFavorite } +
            listOfNotNull(vm.mixSeedTrack.value, vm.playerState.value.currentTrack).filter { it.id == id }.map { it.isFavorite } +
            vm.playerState.value.currentPlaylist.filter { it.id == id }.map { it.isFavorite } }
        for (t in listOf(track, next)) {
            assertTrue(vm.toggleFavorite(t))
            // At least three copies must exist, so the flag has to reach the lists and the player
            // state, not just one of them.
            assertTrue(flags(t.id).size >= 3 && flags(t.id).all { it })
        }
        // The most recent favourite comes first: `next` was added after `track`.
        assertEquals(listOf(next.id, track.id), vm.favoriteTracks.value.map { it.id })
        // toggleFavorite returns the new state, so removing a favourite yields false.
        assertFalse(vm.toggleFavorite(track))
        assertTrue(flags(track.id).none { it } && !vm.isFavorite(track.id))
    }

    @Test fun playlistGetsATrackOnceAndTheDuplicateIsRefused() {
        val app = MusicApplication.instance
        val track = stubTrack("Kp7Wc2ZxNf1", "Camino al Valle", "Rafael Montero", "Vallenato")
        var dismissed = 0
        val showDialog = mutableStateOf(true)
        // CreatePlaylistAndAdd builds a callback that the trailing `()` invokes; the name "  Viaje
        // " is stored trimmed as "Viaje" and the dialog flag is turned off.
        CreatePlaylistAndAdd(vm, track, app, { dismissed++ }, mutableStateOf("  Viaje "), showDialog)()
        val playlist = vm.playlists.value.first()
        assertEquals("Viaje" to listOf(track.id), playlist.name to playlist.tracks.map { it.id })
        assertFalse(showDialog.value)
        // Adding a track that is already in the playlist returns false and leaves the playlist
        // unchanged.
        assertFalse(vm.addTrackToPlaylist(playlist.id, track))
        // The first argument says the track is already present, so the action shows a toast naming
        // the playlist instead of adding it.
        AddTrackToPlaylistAction(playlist.tracks.any { it.id == track.id }, app, playlist, vm, track) { dismissed++ }()
        assertEquals("Esta canción ya está en Viaje", ShadowToast.getTextOfLatestToast())
        // One dismissal across both calls, with the create path having closed its dialog through
        // `showDialog`.
        assertEquals(1, dismissed)
        assertEquals(1, vm.playlists.value.first().tracks.size)
    }

    @Test fun downloadIsPlayedFromTheFileUntilDeleted() {
        val track = stubTrack("Hs5Yt9GbQe2", "Parranda en Valledupar", "Los Hermanos Cardenal", "Vallenato")
        vm.downloadTrack(track)
        assertTrue(idleUntil(20_000) { vm.isDownloaded(track.id) && !vm.isDownloading(track.id) })
        assertEquals(listOf(track.id), vm.downloadedTracks.value.map { it.id })
        // While downloaded, playback resolves to the local file rather than the stream.
        assertTrue(vm.getPreparedAudioUrl(track).startsWith("file:"))
        vm.deleteDownload(track.id)
        assertTrue(vm.downloadedTracks.value.isEmpty())
        // After deletion, the URL falls back to the stream with "&local=true" appended.
        assertEquals(track.streamUrl + "&local=true", vm.getPreparedAudioUrl(track))
    }

    @Test fun genreLoadsAndPagesOn() {
        val salsa = GenreCatalog.allGenres.first { it.id == "salsa_colombiana" }
        // Waits until the init's first trending load has come from the stubs, so the genre request
        // does not race it.
        assertTrue(idleUntil(15_000) { vm.trendingTracks.value.first().id in stubIds }) // the init's loads have started
        vm.selectGenre(salsa)
        assertEquals(salsa, vm.selectedGenre.value)
        assertTrue(idleUntil(15_000) { vm.genreTracks.value.any { it.id in stubIds } && !vm.isLoadingGenreTracks.value })
        val before = vm.genreTracks.value.size
        vm.loadMoreGenreTracks()
        assertTrue(idleUntil(15_000) { !vm.isLoadingMoreGenre.value && vm.genreTracks.value.size > before })
        // Every stub-served track among the genre results, including the ones loaded by paging,
        // carries the selected genre's name.
        assertTrue(vm.genreTracks.value.filter { it.id in stubIds }.all { it.genre == salsa.name })
    }

    @Test fun pullRefreshRebuildsHomeAndTrendingPagesOn() {
        assertTrue(idleUntil(15_000) { vm.trendingTracks.value.first().id in stubIds })
        // Four notifications start unread, and marking them read drops the count to zero at once.
        assertEquals(4, vm.unreadNotificationCount.value)
        vm.markNotificationsAsRead()
        assertEquals(0, vm.unreadNotificationCount.value)
        vm.playTrack(vm.dailyDiscoveries.value.first(), useArtistMix = false) // history: the older refresh would keep the feeds
        val feeds = vm.trendingForYou.value
        vm.refreshHome(isPullRefresh = true)
        // The refreshing flag is set synchronously, before any loading finishes.
        assertTrue(vm.isRefreshingHome.value)
        // The cloud sync comes first; the gate grants no session, so it returns without a call.
        assertTrue(idleUntil(15_000) { !vm.isRefreshingHome.value })
        val trending = vm.trendingTracks.value
        // The home feeds are slices of the refreshed trending list: trendingForYou is entries 4 to
        // 7 and dailyDiscoveries is entries 8 to 10.
        assertEquals(trending.drop(4).take(4), vm.trendingForYou.value)
        assertEquals(trending.drop(8).take(3), vm.dailyDiscoveries.value)
        assertTrue(feeds != vm.trendingForYou.value)
        vm.loadMoreTrendingTracks()
        // A page may bring only tracks already shown: the list then stays as it was.
        assertTrue(idleUntil(15_000) { !vm.isLoadingMoreTrending.value })
        // Paging only ever appends, so the refreshed list stays as the unchanged prefix.
        assertEquals(trending, vm.trendingTracks.value.take(trending.size))
        assertTrue(vm.trendingTracks.value.all { it.id in stubIds })
    }
}
