/*
 * Robolectric tests that pin how a Track becomes a media item and comes back, where its YouTube id
 * is found, how its duration reads, how it becomes a cast item, how a TV's subtitle is chosen and
 * what the catalogs hold. Each test builds its tracks through the track helper, so only the id,
 * stream and art vary from case to case, and each test compares exact expected strings.
 */
package com.valbelor.player

import android.app.Application
import androidx.media3.common.MimeTypes
import androidx.test.core.app.ApplicationProvider
import com.valbelor.player.cast.SmartTvDevice
import com.valbelor.player.cast.toCastVideoItem
import com.valbelor.player.data.model.GenreCatalog
import com.valbelor.player.data.model.TitoMusicCatalog
import com.valbelor.player.data.model.Track
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ModelTest {
    /**
     * The fixed 185 seconds reads as 3:05, and setting playsCount and isExplicit lets the round
     * trip check that those fields come back from the media item too.
     */
    private fun track(id: String, stream: String, art: String = "") =
        Track(id, "T", "A", "G", 185, art, stream, playsCount = "5 M", isExplicit = true)

    /**
     * Only passes when the app's string resources are loaded under Robolectric.
     */
    @Test fun appResourcesResolve() {
        val app = ApplicationProvider.getApplicationContext<Application>()
        assertEquals("Reproducción de música", app.getString(R.string.notification_channel_name))
    }

    @Test fun mediaItemPicksUrlAndMimeAndRoundTrips() {
        val direct = track("d1", "https://h/x.mp3").toMediaItem()
        assertEquals("https://h/x.mp3", direct.localConfiguration!!.uri.toString())
        assertEquals(MimeTypes.AUDIO_MPEG, direct.localConfiguration!!.mimeType)
        val yt = track("yt_abcdefghijk", "yt://zyxwvutsrqp").toMediaItem()
        assertTrue(yt.localConfiguration!!.uri.toString().endsWith("latest_version?id=zyxwvutsrqp&itag=140&local=true"))
        assertEquals(MimeTypes.AUDIO_MP4, yt.localConfiguration!!.mimeType)
        // With a blank stream the link takes the track id minus its yt_ prefix, and the trailing &
        // shows that more query parameters follow it.
        val blank = track("yt_abcdefghijk", "").toMediaItem()
        assertTrue(blank.localConfiguration!!.uri.toString().contains("id=abcdefghijk&"))
        assertEquals(MimeTypes.AUDIO_WEBM, track("w", "https://h/a?itag=251").toMediaItem().localConfiguration!!.mimeType)
        assertNull(track("n", "https://h/stream").toMediaItem().localConfiguration!!.mimeType)

        // The rebuilt track equals one built without the copy, so isFavorite does not survive the
        // trip through the media item.
        val back = Track.fromMediaItem(track("d1", "https://h/x.mp3").copy(isFavorite = true).toMediaItem())
        assertEquals(track("d1", "https://h/x.mp3"), back)
    }

    /**
     * Sources tried in order: a yt_ prefix of any length, a bare 11-character id, the stream's id=
     * parameter, then the /vi/ segment of the art URL.
     */
    @Test fun youtubeIdSourcesInOrder() {
        assertEquals("abc", track("yt_abc", "").getYoutubeVideoId())
        assertEquals("abcdefghijk", track("abcdefghijk", "").getYoutubeVideoId())
        assertEquals("idfromquery", track("qa_x", "https://h/latest_version?id=idfromquery").getYoutubeVideoId())
        assertEquals("Ri35CeFpZX4", track("dd_marianita", "https://h/latest_version?id=Ri35CeFpZX4").getYoutubeVideoId())
        assertEquals("short", track("qa_x", "", "https://img.youtube.com/vi/short/hq.jpg").getYoutubeVideoId())
        assertEquals("ABCDEFGHIJK", track("qa_x", "", "https://cdn/vi/ABCDEFGHIJK/x.jpg").getYoutubeVideoId())
        // Art on img.youtube.com yields a short segment such as "short", but on another host only
        // an 11-character segment counts, and the 13-character track id is not used either.
        assertNull(track("qa_abcdefghij", "", "https://cdn/vi/short/x.jpg").getYoutubeVideoId())
    }

    @Test fun durationFormatsWithDefault() {
        assertEquals("3:05", track("a", "").formattedDuration())
        // Zero seconds falls back to three minutes.
        assertEquals("3:00", track("a", "").copy(durationSeconds = 0).formattedDuration())
    }

    @Test fun castItemKeepsDirectUrlsAndId() {
        val catalog = TitoMusicCatalog.quickAccessList.first().track
        val item = catalog.toCastVideoItem()
        assertNull(item.directMp4Url)
        assertEquals("mxGwsZGEXuM", item.youtubeVideoId)
        // The URL passed to toCastVideoItem becomes the item's direct MP4 URL.
        assertEquals("https://cdn/v.mp4", track("x", "").toCastVideoItem("https://cdn/v.mp4").directMp4Url)
    }

    @Test fun tvSubtitleFollowsRoutePriority() {
        val base = SmartTvDevice("1", "TV", manufacturer = "Sony", hostIp = "h")
        // Priority runs Google Cast, then Roku over Samsung, then DLNA with the manufacturer
        // named, and a blank manufacturer reads as Smart TV.
        assertEquals("Chromecast / Android TV / Google TV", base.copy(isGoogleCast = true, rokuBaseUrl = "r").subtitle())
        assertEquals("Roku TV (h)", base.copy(rokuBaseUrl = "r", samsungWsIp = "s").subtitle())
        assertEquals("Sony • Wi-Fi / DLNA (h)", base.copy(dialAppUrl = "d", avTransportControlUrl = "a").subtitle())
        assertEquals("Smart TV • DLNA (h)", base.copy(manufacturer = "", avTransportControlUrl = "a").subtitle())
        assertEquals("Smart TV (h)", base.subtitle())
    }

    @Test fun catalogsFillTheNamesTheirReadersUse() {
        assertEquals("Vallenato", GenreCatalog.allGenres.first().apiQuery)
        assertEquals("Aventurero", TitoMusicCatalog.quickAccessList.first().displayName)
        assertTrue(TitoMusicCatalog.quickSelections.all { it.isQuickSelection })
        assertEquals("Vallenato de Oro y Leyendas", TitoMusicCatalog.communityPlaylists.first().title)
    }
}
