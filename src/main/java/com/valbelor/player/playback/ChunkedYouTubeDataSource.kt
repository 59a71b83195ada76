/*
 * Serves media bytes to a Media3 player in one of two modes: it fetches a matching stream in
 * consecutive bounded HTTP range requests, or it hands the whole open, read and close cycle to a
 * wrapped data source. open picks the mode from the URI. It resolves a video id to a direct audio
 * URL through YouTubeStreamResolver and fetches the first range. read then drains the current
 * range and calls openNextChunk whenever that range runs dry. The position, remaining-length and
 * total-length fields are shared by these methods and must advance together. close releases the
 * current response and reports the end of a chunked transfer.
 */
package com.valbelor.player.playback

import android.net.Uri
import androidx.media3.common.C
import androidx.media3.datasource.BaseDataSource
import androidx.media3.datasource.DataSource
import androidx.media3.datasource.DataSpec
import com.valbelor.player.data.api.RetrofitClient
import com.valbelor.player.data.api.YouTubeStreamResolver
import java.io.IOException
import java.io.InputStream
import kotlinx.coroutines.runBlocking
import okhttp3.Request

class ChunkedYouTubeDataSource(private val fallbackDataSource: DataSource) : BaseDataSource(true) {

    /**
     * Each created source gets its own fallback instance from the wrapped factory, so two sources
     * never share a fallback.
     */
    class Factory(private val fallbackFactory: DataSource.Factory) : DataSource.Factory {
        override fun createDataSource(): DataSource {
            return ChunkedYouTubeDataSource(fallbackFactory.createDataSource())
        }
    }

    companion object {
        // Upper bound for each request; the stream is fetched in consecutive `Range: bytes=start-end` requests.
        private const val CHUNK_SIZE_BYTES = 512 * 1024L
    }

    private var openedUri: Uri? = null
    /**
     * The URL every range request goes to; it is replaced when a 403 forces a new resolution.
     */
    private var resolvedUrl: String = ""
    private var resolvedUserAgent: String = "com.google.android.youtube/20.10.38 (Linux; U; Android 14) gzip"
    /**
     * Set only when the URI carries an id of 10 to 12 characters; when it is set, open resolves a
     * URL and openNextChunk can retry after a 403.
     */
    private var ytVideoId: String? = null
    
    /**
     * Absolute offset of the next byte to return, advanced by read.
     */
    private var currentPosition: Long = 0
    private var totalContentLength: Long = -1L // Parsed from the total in the chunk's "Content-Range" header
    /**
     * Bytes still owed for the current DataSpec, or -1 when the spec has no length.
     */
    private var bytesRemainingInOpenSpec: Long = -1
    /**
     * Bytes left in the open range response; at zero or below, read requests the next range.
     */
    private var bytesRemainingInChunk: Long = 0
    
    private var currentResponse: okhttp3.Response? = null
    private var currentStream: InputStream? = null
    
    /**
     * While true, every call is forwarded to fallbackDataSource and the chunk fields are not used.
     */
    private var activeFallback = false
    private var isOpened = false

    override fun open(dataSpec: DataSpec): Long {
        transferInitializing(dataSpec)
        val rawUri = dataSpec.uri
        val uriStr = rawUri.toString()
        this.openedUri = rawUri
        this.activeFallback = false

        // Only URIs containing one of these markers take the chunked path; all other URIs fall
        // through to the fallback at the end.
        if (uriStr.contains("latest_version") || uriStr.contains("chocolatemoo53") || uriStr.contains("yewtu.be") || uriStr.contains("googlevideo.com")) {
            val videoId = rawUri.getQueryParameter("id")?.trim()
            ytVideoId = videoId?.takeIf { it.length in 10..12 }
            if (ytVideoId != null) {
                // runBlocking holds the loading thread until resolution finishes; runCatching
                // turns any exception into null, which sends playback to the fallback.
                val resolved = runCatching { runBlocking { YouTubeStreamResolver.resolve(ytVideoId!!) } }.getOrNull()
                if (resolved == null || !resolved.audioUrl.contains("googlevideo.com")) {
                    activeFallback = true
                    isOpened = true
                    return fallbackDataSource.open(dataSpec)
                }
                resolvedUrl = resolved.audioUrl
                resolvedUserAgent = resolved.userAgent
            } else {
                resolvedUrl = uriStr
                resolvedUserAgent = dataSpec.httpRequestHeaders["User-Agent"] ?: "com.google.android.youtube/20.10.38 (Linux; U; Android 14) gzip"
            }
            
            // These fields are reset on every open because a source can be reopened at a new
            // position after close.
            currentPosition = dataSpec.position
            totalContentLength = -1L
            bytesRemainingInOpenSpec = dataSpec.length
            
            // The first range is fetched here so that its Content-Range total is known before the
            // length is returned.
            openNextChunk()
            isOpened = true
            
            transferStarted(dataSpec)
            // Example: with no spec length, a total of 5000000 and a start of 1000000, open
            // returns 4000000; with neither value known it returns C.LENGTH_UNSET.
            return if (dataSpec.length != C.LENGTH_UNSET.toLong()) {
                dataSpec.length
            } else if (totalContentLength != -1L) {
                (totalContentLength - currentPosition).coerceAtLeast(0)
            } else {
                C.LENGTH_UNSET.toLong()
            }
        }

        activeFallback = true
        isOpened = true
        return fallbackDataSource.open(dataSpec)
    }

    /**
     * Ends each range at the smallest of the chunk limit, the spec end and the file end. Example:
     * at position 1048576 with no spec length and a total of 1200000, the chunk limit is 1572863
     * and the file end is 1199999, so the request is bytes=1048576-1199999.
     */
    private fun openNextChunk(retriedAfterInvalidate: Boolean = false) {
        closeCurrentChunkStream()
        
        // Once the total is known and reached, no request is sent; a zero bytesRemainingInChunk
        // makes read report end of input.
        if (totalContentLength != -1L && currentPosition >= totalContentLength) {
            bytesRemainingInChunk = 0L
            return
        }
        
        val reqEndParam = if (bytesRemainingInOpenSpec != -1L) {
            // The range end is inclusive, hence the minus one.
            currentPosition + bytesRemainingInOpenSpec - 1L
        } else {
            Long.MAX_VALUE
        }
        
        val rawEndLimit = if (totalContentLength != -1L) totalContentLength - 1L else Long.MAX_VALUE
        val safeEnd = minOf(currentPosition + CHUNK_SIZE_BYTES - 1, minOf(reqEndParam, rawEndLimit))
        
        // Nothing left to request
        if (safeEnd < currentPosition) {
            bytesRemainingInChunk = 0L
            return
        }

        val request = Request.Builder()
            .url(resolvedUrl)
            .header("User-Agent", resolvedUserAgent)
            .header("Range", "bytes=$currentPosition-$safeEnd")
            .build()

        val response = RetrofitClient.okHttpClient.newCall(request).execute()
        // A 403 is retried only once: the cached resolution is invalidated, the id is resolved
        // again and the same range is requested with the new URL. A second 403 reaches the status
        // check below and throws.
        if (response.code == 403 && !retriedAfterInvalidate && ytVideoId != null) {
            response.close()
            YouTubeStreamResolver.invalidate(ytVideoId!!)
            val refreshed = runCatching { runBlocking { YouTubeStreamResolver.resolve(ytVideoId!!) } }.getOrNull()
            if (refreshed == null || !refreshed.audioUrl.contains("googlevideo.com")) {
                throw java.io.IOException("HTTP 403 from YouTube CDN")
            }
            resolvedUrl = refreshed.audioUrl
            resolvedUserAgent = refreshed.userAgent
            openNextChunk(retriedAfterInvalidate = true)
            return
        }
        
        // Any other non-2xx status closes the response and fails the load with an IOException.
        if (!response.isSuccessful && response.code != 206) {
            val code = response.code
            response.close()
            throw java.io.IOException("Unexpected HTTP $code from YouTube CDN")
        }
        
        val contentRangeHeader = response.header("Content-Range")
        if (!contentRangeHeader.isNullOrBlank() && contentRangeHeader.contains("/")) {
            // The total after the last slash is kept, so "bytes 0-524287/3145728" yields 3145728;
            // a "*" total or a missing header leaves the previous value in place.
            val parsedTotal = contentRangeHeader.substringAfterLast("/").trim().toLongOrNull()
            if (parsedTotal != null && parsedTotal > 0) {
                totalContentLength = parsedTotal
            }
        }
        
        val body = response.body
        if (body == null) {
            response.close()
            throw java.io.IOException("Empty body from YouTube CDN")
        }
        
        // A 200 ignores the Range header and starts at byte 0, so the bytes before the position are
        // skipped and left out of the length.
        val skipped = if (response.code == 200 && currentPosition > 0) currentPosition else 0L
        body.source().skip(skipped)
        val httpContentLength = body.contentLength() - skipped
        currentResponse = response
        currentStream = body.byteStream()
        // When the body length is unknown or zero, the size of the requested range is assumed
        // instead.
        bytesRemainingInChunk = if (httpContentLength > 0) httpContentLength else (safeEnd - currentPosition + 1)
    }

    override fun read(buffer: ByteArray, offset: Int, readLength: Int): Int {
        if (activeFallback) {
            return fallbackDataSource.read(buffer, offset, readLength)
        }
        if (readLength == 0) return 0
        if (bytesRemainingInOpenSpec == 0L) return C.RESULT_END_OF_INPUT
        if (totalContentLength != -1L && currentPosition >= totalContentLength) {
            return C.RESULT_END_OF_INPUT
        }
        
        // A drained or missing stream triggers the next range request; if that request yields
        // nothing, the player sees end of input.
        if (bytesRemainingInChunk <= 0 || currentStream == null) {
            openNextChunk()
            if (bytesRemainingInChunk <= 0 || currentStream == null) {
                return C.RESULT_END_OF_INPUT
            }
        }
        
        // The read is capped by the current range and the spec end, so the three counters cannot
        // overshoot.
        val toReadLimit = if (bytesRemainingInOpenSpec != -1L) {
            minOf(readLength.toLong(), minOf(bytesRemainingInChunk, bytesRemainingInOpenSpec)).toInt()
        } else {
            minOf(readLength.toLong(), bytesRemainingInChunk).toInt()
        }
        
        val read = currentStream!!.read(buffer, offset, toReadLimit)
        // When the server ends a range early, the range is marked drained and read recurses, which
        // requests a new range starting at currentPosition, so the missing bytes are fetched
        // again.
        if (read == -1) {
            bytesRemainingInChunk = 0L
            return read(buffer, offset, readLength)
        }
        
        currentPosition += read
        bytesRemainingInChunk -= read
        if (bytesRemainingInOpenSpec != -1L) {
            bytesRemainingInOpenSpec -= read
        }
        
        bytesTransferred(read)
        return read
    }

    override fun getUri(): Uri? = if (activeFallback) fallbackDataSource.uri else openedUri

    /**
     * Fallback mode returns early, so transferEnded is called only for chunked transfers, which
     * were the only ones to call transferStarted.
     */
    override fun close() {
        openedUri = null
        if (activeFallback) {
            activeFallback = false
            fallbackDataSource.close()
            isOpened = false
            return
        }
        closeCurrentChunkStream()
        if (isOpened) {
            isOpened = false
            transferEnded()
        }
    }
    
    /**
     * Exceptions from closing are swallowed so that close and the next range request still go
     * ahead.
     */
    private fun closeCurrentChunkStream() {
        try { currentStream?.close() } catch (e: Exception) {}
        try { currentResponse?.close() } catch (e: Exception) {}
        currentStream = null
        currentResponse = null
    }
}
