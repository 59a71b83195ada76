/*
 * Drives the full MainScreen on a tall phone-sized screen, and in one test a television
 * configuration. It uses a real MusicViewModel, the stub services, and the playback service bound
 * through PlaybackHost. Each test marks the active network online, sets repeat-one on the host and
 * builds a new view model before showing the screen. Helpers find nodes by text and wait by idling
 * the main looper in 20 ms steps until a condition holds. Assertions mix UI lookups with direct
 * reads of the view model's StateFlows.
 */
package com.valbelor.player.ui.screens

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToIndex
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import com.valbelor.player.MainScreen
import com.valbelor.player.MusicApplication
import com.valbelor.player.PlaybackHost
import com.valbelor.player.Stubs
import com.valbelor.player.ui.theme.TitoMusicTheme
import com.valbelor.player.ui.viewmodel.MusicViewModel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowNetworkCapabilities
import java.util.concurrent.TimeUnit

/**
 * MainScreen with the real view model behind the gate (the gate itself never opens here), the
 * stubs standing in for the music services and the playback service bound in process (PlaybackHost).
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h2600dp")
class MainScreenTest {
    @get:Rule val compose = createComposeRule()
    private lateinit var vm: MusicViewModel
    private lateinit var host: PlaybackHost

    @Before fun setUp() {
        Stubs.start()
        val app = MusicApplication.instance
        val cm = app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // The network is given the internet capability before the view model is built, so it
        // starts out online.
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, ShadowNetworkCapabilities.newInstance()
            .also { shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) })
        // REPEAT_ONE: the six-second stub tones play far faster than real time here, and would
        // otherwise move the player past the track a test has just started
        host = PlaybackHost(app).also { it.connectedManager().run { toggleRepeat(); toggleRepeat() } }
        vm = MusicViewModel()
    }

    @After fun tearDown() = host.destroy()

    private fun show() = compose.setContent { TitoMusicTheme { MainScreen(vm) } }
    /**
     * Takes the first match, because the same text can appear on several nodes at once.
     */
    private fun text(t: String) = compose.onAllNodesWithText(t).onFirst()
    // The view model's coroutines wait on the main looper's clock, which only moves when idled.
    private fun waitFor(what: String, ms: Long = 10_000, done: () -> Boolean) = assertTrue(what, runCatching {
        // Each poll advances the paused main looper by 20 ms before testing the condition.
        compose.waitUntil(ms) { shadowOf(Looper.getMainLooper()).idleFor(20, TimeUnit.MILLISECONDS); done() }
    }.isSuccess)
    private fun waitForText(t: String) = waitFor(t) { compose.onAllNodesWithText(t).fetchSemanticsNodes().isNotEmpty() }
    private fun playsNow(id: String) = waitFor("plays $id") { vm.playerState.value.currentTrack?.id == id }
    /**
     * Scrolls the first scrollable container until the node with the given text is on screen.
     */
    private fun scrollTo(t: String) = compose.onAllNodes(hasScrollToNodeAction()).onFirst().performScrollToNode(hasText(t))

    @Test fun tabsSwitchAndTheAccountTabWantsASession() {
        show()
        text("Selecciones rápidas").assertExists()
        text("Buscar").performClick()
        text("Buscar Música").assertExists()
        text("Biblioteca").performClick()
        waitForText("Tus playlists (1)")
        // Behind the gate no session exists, so the account entry opens nothing and the page stays.
        text("Actualizar").performClick()
        text("Tus playlists (1)").assertExists()
        // Cuenta de MusicGo would appear if the account page had opened; a count of 0 shows it did
        // not.
        compose.onAllNodesWithText("Cuenta de MusicGo").assertCountEquals(0)
        text("Principal").performClick()
        text("Selecciones rápidas").assertExists()
    }

    @Test fun homeFeedsPlayAndTheMiniPlayerOpensThePlayerAndTheCastSheet() {
        val catalogue = vm.trendingTracks.value
        show()
        // The first refresh swaps the catalogue feeds for the stub services' trending tracks.
        waitFor("trending from the stubs") { vm.trendingTracks.value != catalogue }
        val pick = vm.quickSelections.value[1]
        waitForText(pick.title)
        text(pick.title).performClick()
        playsNow(pick.id)
        // Each play button is checked by the id of the first track in the list it plays.
        compose.onNodeWithContentDescription("Reproducir Tendencias para ti").performClick()
        playsNow(vm.trendingForYou.value.first().id)
        val featured = vm.featuredCommunityPlaylist.value
        scrollTo("Playlists del momento en la comunidad")
        compose.onNodeWithContentDescription("Reproducir playlist").performClick()
        playsNow(featured.tracks.first().id)
        scrollTo("Cargar más")
        // A further page may bring nothing new from the small stub catalogue: the load itself is the job.
        val loads = mutableListOf<Boolean>()
        // Collecting on Unconfined records every loading value as it is emitted, so a brief true
        // is not missed between two polls.
        CoroutineScope(Dispatchers.Unconfined).launch { vm.isLoadingMoreTrending.collect { loads += it } }
        val before = vm.trendingTracks.value
        text("Cargar más").performClick()
        waitFor("more trending") { loads.contains(true) && !vm.isLoadingMoreTrending.value }
        // The earlier tracks must stay at the front: loading more only appends.
        assertEquals(before, vm.trendingTracks.value.take(before.size))

        compose.onNodeWithContentDescription("Notificaciones").performClick()
        // Opening the notifications marks them all as read.
        assertEquals(0, vm.unreadNotificationCount.value)
        val notif = vm.notifications.value.first()
        text(notif.title).performClick()
        playsNow(notif.track!!.id)

        compose.onNodeWithContentDescription("Transmitir").performClick()
        text("Televisores en tu red").assertExists()
        assertTrue(vm.isCastSheetVisible.value)
        // Closed through the view model rather than through a control on the sheet.
        vm.dismissCastSheet()
        waitForText(notif.track!!.title)
        // Clicking the current track's title opens the full player, which the next check confirms.
        text(notif.track!!.title).performClick()
        assertTrue(vm.isFullPlayerVisible.value)
        // the full player covers the tabs until it is closed
        text("Reproduciendo").assertExists()
        compose.onNodeWithContentDescription("Cerrar").performClick()
        // Scrolls back to the top of the home list so the mood chips are on screen again.
        compose.onAllNodes(hasScrollToNodeAction()).onFirst().performScrollToIndex(0)
        text("Relajación").performClick()
        assertEquals("Relajación", vm.selectedMoodChip.value)
    }

    @Test fun searchSuggestsFindsPlaysAndKeepsRecentSearches() {
        show()
        text("Buscar").performClick()
        // The search tab's only node with a set-text action is the search field.
        compose.onNode(hasSetTextAction()).performTextInput("acord")
        waitFor("suggestions") { vm.searchSuggestions.value.isNotEmpty() }
        val suggestion = vm.searchSuggestions.value.first()
        text(suggestion).performClick()
        waitFor("results") { vm.searchResults.value.isNotEmpty() }
        val hit = vm.searchResults.value.first()
        waitForText(hit.title)
        text(hit.title).performClick()
        playsNow(hit.id)
        // Clearing the query brings back the recent searches, which now include the tapped
        // suggestion.
        compose.onNodeWithContentDescription("Borrar búsqueda").performClick()
        text("Búsquedas recientes").assertExists()
        // Removing that single entry leaves no recent searches, so the section heading disappears.
        compose.onNodeWithContentDescription("Quitar $suggestion").performClick()
        compose.onAllNodesWithText("Búsquedas recientes").assertCountEquals(0)
    }

    @Test fun libraryFiltersDetailsAndPlaylists() {
        // Favorited before show() so the library opens with one liked track.
        val liked = vm.dailyDiscoveries.value.first()
        vm.toggleFavorite(liked)
        show()
        text("Biblioteca").performClick()
        text("1 canciones").assertExists()
        text("Playlists").performClick()
        // Switching to the Playlists filter hides the liked-songs count.
        compose.onAllNodesWithText("1 canciones").assertCountEquals(0)
        vm.createPlaylist("Viaje")
        waitForText("Viaje")
        text("Viaje").performClick()
        text("Esta playlist está vacía").assertExists()
        vm.addTrackToPlaylist(vm.playlists.value.first { it.name == "Viaje" }.id, liked)
        waitForText(liked.title)
        compose.onNodeWithContentDescription("Volver").performClick()
        text("Todo").performClick()
        // The second node labelled Me gusta is clicked; the liked list then shows the title
        // exactly once.
        compose.onAllNodesWithText("Me gusta")[1].performClick()
        compose.onAllNodesWithText(liked.title).assertCountEquals(1)
        text("Reproducir").performClick()
        playsNow(liked.id)
    }

    /**
     * The method-level Config replaces the class's screen qualifiers with a large television
     * screen.
     */
    @Config(qualifiers = "w1280dp-h1600dp-television")
    @Test fun televisionShowsTheRailAndTheHomeSections() {
        show()
        // Every MusicTvNavMenu entry must be present by content description.
        for (entry in MusicTvNavMenu.values()) compose.onAllNodesWithContentDescription(entry.title).onFirst().assertExists()
        for (section in listOf("Accesos directos", "Descubrimientos diarios", "Playlists para ti", "Selecciones rápidas")) text(section).assertExists()
        val daily = vm.dailyDiscoveries.value.first()
        text(daily.title).performClick()
        // Waits on the title, since the title is what the test clicked.
        waitFor("plays ${daily.title}") { vm.playerState.value.currentTrack?.title == daily.title }
        text("Abrir").performClick()
        assertTrue(vm.isFullPlayerVisible.value)
        compose.onNodeWithContentDescription("Cerrar").performClick()
        compose.onAllNodesWithContentDescription("Buscar").onFirst().performClick()
        // The television search page shows Buscar Música on two nodes.
        compose.onAllNodesWithText("Buscar Música").assertCountEquals(2)
        compose.onAllNodesWithContentDescription("Mi Cuenta").onFirst().performClick()
        // As on the phone, the account entry opens no account page without a session.
        compose.onAllNodesWithText("Cuenta de MusicGo").assertCountEquals(0)
    }
}
