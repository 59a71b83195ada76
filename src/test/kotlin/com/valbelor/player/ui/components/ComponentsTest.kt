/*
 * Renders single Compose components under Robolectric. Each callback a component fires is recorded
 * in calls, and the list is then compared with the expected order. The tests cover the track row,
 * the options sheet (which closes itself through its dismiss callback), the offline banner driven
 * by mutable state, and the tvFocusable modifier in keyboard input mode. State variables change
 * between interactions, and the compose rule recomposes before the next node lookup sees the
 * result.
 */
package com.valbelor.player.ui.components

import androidx.compose.foundation.layout.Box
import androidx.compose.material3.Text
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.InputMode
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.platform.LocalInputModeManager
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performKeyInput
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.pressKey
import androidx.compose.ui.test.requestFocus
import androidx.compose.ui.unit.dp
import com.valbelor.player.data.model.Track
import com.valbelor.player.ui.theme.TitoMusicTheme
import com.valbelor.player.ui.util.tvFocusable
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ComponentsTest {
    @get:Rule val compose = createComposeRule()
    private val track = Track("t1", "Canción Uno", "Artista", "Pop", 185, "", "")
    /**
     * Starts empty in each test, because JUnit creates a new instance for every test method.
     */
    private val calls = mutableListOf<String>()

    @Test fun rowPlaysFavoritesAndOpensOptionsOnButtonAndLongPress() {
        compose.setContent {
            TitoMusicTheme {
                TrackListItem(track, isPlaying = false, isCurrentlyPlaying = false, onPlayClick = { calls += "play" },
                    onFavoriteClick = { calls += "fav" }, isDownloaded = true, isDownloading = false, onMoreClick = { calls += "more" })
            }
        }
        compose.onNodeWithText("Canción Uno").performClick()
        compose.onNodeWithContentDescription("Añadir a Me gusta").performClick()
        compose.onNodeWithContentDescription("Opciones").performClick()
        // A long press on the row fires the same callback as the Opciones button, so more is
        // recorded twice.
        compose.onNodeWithText("Canción Uno").performTouchInput { longClick() }
        // isDownloaded = true is what shows the Descargada badge.
        compose.onNodeWithContentDescription("Descargada").assertExists()
        assertEquals(listOf("play", "fav", "more", "more"), calls)
    }

    @Test fun optionsSheetKeepsOpenOnFavoriteAndClosesOnDownloadOrPlaylist() {
        var shown by mutableStateOf(true)
        var downloaded by mutableStateOf(false)
        compose.setContent {
            // The sheet stays composed only while shown is true, and onDismiss sets it false; that
            // is how the test sees the sheet close.
            if (shown) TrackActionBottomSheet(track, isFavorite = false, isDownloaded = downloaded, isDownloading = false,
                onDismiss = { shown = false }, onToggleFavorite = { calls += "fav" }, onDownload = { calls += "download" },
                onAddToPlaylist = { calls += "playlist" })
        }
        compose.onNodeWithText("Añadir a Me gusta").performClick()
        compose.onNodeWithText("Descargar").performClick()
        // After Descargar the sheet is gone, whereas the favorite click before it left the sheet
        // open.
        compose.onNodeWithText("Canción Uno").assertDoesNotExist()
        // Reopening with downloaded = true relabels the download action as Eliminar descarga,
        // which still calls onDownload.
        shown = true; downloaded = true
        compose.onNodeWithText("Eliminar descarga").performClick()
        shown = true
        // Agregar a playlist closes the sheet too, which the check on shown below confirms.
        compose.onNodeWithText("Agregar a playlist").performClick()
        compose.waitForIdle()
        assertEquals(listOf("fav", "download", "download", "playlist"), calls)
        assertEquals(false, shown)
    }

    @Test fun offlineBannerHidesOnlineAndOffersDownloadsOffline() {
        var online by mutableStateOf(true)
        var count by mutableStateOf(0)
        compose.setContent { OfflineBanner(isOnline = online, downloadedCount = count, onPlayDownloaded = { calls += "play" }) }
        compose.onNodeWithText("Sin conexión").assertDoesNotExist()
        online = false
        // Offline with zero downloads, the banner asks the user to connect and offers no Escuchar
        // button.
        compose.onNodeWithText("Conéctate para buscar música").assertExists()
        compose.onNodeWithText("Escuchar").assertDoesNotExist()
        // A positive count adds the Escuchar button, which calls onPlayDownloaded.
        count = 3
        compose.onNodeWithText("Escuchar").performClick()
        assertEquals(listOf("play"), calls)
    }

    @OptIn(ExperimentalComposeUiApi::class, ExperimentalTestApi::class)
    @Test fun tvFocusableClicksOnDpadCenter() {
        compose.setContent {
            // A TV remote puts the screen in keyboard (non-touch) mode, where the element takes focus.
            LocalInputModeManager.current.requestInputMode(InputMode.Keyboard)
            Box(Modifier.tvFocusable(Color.White, 1.1f, 8.dp) { calls += "select" }) { Text("TV") }
        }
        // The node is focused first, because DirectionCenter only reaches the focused element.
        compose.onNodeWithText("TV").requestFocus().performKeyInput { pressKey(Key.DirectionCenter) }
        assertEquals(listOf("select"), calls)
    }
}
