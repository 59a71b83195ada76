/*
 * Checks YouTubeStreamResolver against the stub services. A resolved id yields audio and video
 * URLs with fixed itags, and the first bytes of the audio URL can be fetched. Resolving again
 * returns the very same object until invalidate drops it. An id that cannot be resolved gives
 * blank URLs instead of an exception.
 */
package com.valbelor.player.data.api

import com.valbelor.player.Stubs
import kotlinx.coroutines.runBlocking
import okhttp3.Request
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test

class YouTubeStreamResolverTest {
    @Before fun stubs() { Stubs.start() }

    /** The first bytes of a stream, fetched as ChunkedYouTubeDataSource does. */
    private fun head(streams: ResolvedStreams): Pair<Int, String> = RetrofitClient.okHttpClient.newCall(
        Request.Builder().url(streams.audioUrl).header("User-Agent", streams.userAgent).header("Range", "bytes=0-3").build()
    ).execute().use { it.code to it.body!!.string() }

    @Test fun resolvesToGooglevideoCachesAndInvalidates() = runBlocking {
        val streams = YouTubeStreamResolver.resolve("Vq3LmR8dTa0")
        assertTrue(streams.audioUrl.contains("googlevideo.com") && streams.audioUrl.contains("itag=140"))
        assertTrue(streams.videoUrl.contains("itag=18") && streams.videoUrl720p!!.contains("itag=136"))
        assertEquals(206 to "RIFF", head(streams))
        // assertSame rather than assertEquals, because the second resolve must hand back the
        // cached instance itself.
        assertSame(streams, YouTubeStreamResolver.resolve("Vq3LmR8dTa0"))
        // A URL the CDN refuses stays cached until invalidate; then the id resolves afresh.
        val stale = YouTubeStreamResolver.resolve("fail403rslv")
        assertEquals(403, head(stale).first)
        assertSame(stale, YouTubeStreamResolver.resolve("fail403rslv"))
        YouTubeStreamResolver.invalidate("fail403rslv")
        assertEquals(206, head(YouTubeStreamResolver.resolve("fail403rslv")).first)
    }

    @Test fun unplayableIdGivesBlankUrlsInsteadOfThrowing() = runBlocking {
        val failed = YouTubeStreamResolver.resolve("not-an-id")
        assertEquals("" to "", failed.audioUrl to failed.videoUrl)
    }
}
