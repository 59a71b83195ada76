/*
 * Resolves a YouTube video id to direct googlevideo URLs through the InnerTube player API as the
 * Android app client, and searches videos through the InnerTube search API as the web client. Both
 * go through RetrofitClient.okHttpClient. resolve never throws: a failure returns blank URLs and
 * is not cached; a success is cached per id until invalidate drops it (after a 403 from the CDN).
 */
package com.valbelor.player.data.api

import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.io.IOException
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

object YouTubeStreamResolver {

    private const val PLAYER_URL = "https://www.youtube.com/youtubei/v1/player?prettyPrint=false"
    private const val SEARCH_URL = "https://www.youtube.com/youtubei/v1/search?prettyPrint=false"
    private const val ANDROID_VERSION = "20.10.38"
    /** The Android client's identity; the URLs it gets must be fetched with this agent. */
    private const val ANDROID_USER_AGENT = "com.google.android.youtube/$ANDROID_VERSION (Linux; U; Android 14) gzip"
    private const val WEB_USER_AGENT = "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/124.0.0.0 Safari/537.36"
    /** Search filter "type: video". */
    private const val VIDEOS_ONLY = "EgIQAQ%3D%3D"

    private val cache = ConcurrentHashMap<String, ResolvedStreams>()

    /** URLs de audio y video del id; con URLs vacías si no se pudo resolver. */
    suspend fun resolve(videoId: String): ResolvedStreams {
        cache[videoId]?.let { return it }
        val streams = try {
            withContext(Dispatchers.IO) { fetchStreams(videoId) }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            null
        } ?: return ResolvedStreams(audioUrl = "", videoUrl = "", userAgent = ANDROID_USER_AGENT)
        cache[videoId] = streams
        return streams
    }

    /** Olvida la resolución guardada, p. ej. tras un 403 del CDN. */
    fun invalidate(videoId: String) {
        cache.remove(videoId)
    }

    /** Búsqueda de videos; lanza una excepción si la búsqueda falla. */
    suspend fun searchVideos(query: String, maxResults: Int): List<YouTubeVideoResult> = withContext(Dispatchers.IO) {
        val body = JsonObject().apply {
            add("context", clientContext("WEB", "2.20250312.04.00"))
            addProperty("query", query)
            addProperty("params", VIDEOS_ONLY)
        }
        val renderers = ArrayList<JsonObject>()
        collectVideoRenderers(post(SEARCH_URL, body, WEB_USER_AGENT, null), renderers)
        renderers.mapNotNull { r ->
            val id = r.str("videoId") ?: return@mapNotNull null
            YouTubeVideoResult(
                videoId = id,
                title = r.runsText("title"),
                author = r.runsText("ownerText").ifBlank { r.runsText("longBylineText") },
                // "3:45" or "1:02:03"; live streams have no length and get 0.
                durationSeconds = r.obj("lengthText")?.str("simpleText")
                    ?.split(":")?.fold(0) { acc, part -> acc * 60 + (part.trim().toIntOrNull() ?: 0) } ?: 0,
                thumbnailUrl = r.obj("thumbnail")?.get("thumbnails")?.asJsonArray?.lastOrNull()
                    ?.asJsonObject?.str("url") ?: "https://img.youtube.com/vi/$id/hqdefault.jpg"
            )
        }.distinctBy { it.videoId }.take(maxResults)
    }

    private fun fetchStreams(videoId: String): ResolvedStreams? {
        val body = JsonObject().apply {
            add("context", clientContext("ANDROID", ANDROID_VERSION).apply {
                addProperty("androidSdkVersion", 34)
                addProperty("osName", "Android")
                addProperty("osVersion", "14")
            })
            addProperty("videoId", videoId)
            addProperty("contentCheckOk", true)
            addProperty("racyCheckOk", true)
        }
        val root = post(PLAYER_URL, body, ANDROID_USER_AGENT, "3")
        if (root.obj("playabilityStatus")?.str("status") != "OK") return null
        val streaming = root.obj("streamingData") ?: return null
        // Formats without a plain url (signature-ciphered) are skipped.
        val formats = streaming.list("formats").filter { it.str("url") != null }
        val adaptive = streaming.list("adaptiveFormats").filter { it.str("url") != null }
        val audio = (adaptive.firstOrNull { it.itag() == 140 }
            ?: adaptive.firstOrNull { it.str("mimeType")?.startsWith("audio/") == true })
            ?.str("url") ?: return null
        fun videoOfHeight(height: Int) = adaptive.firstOrNull {
            it.str("mimeType")?.startsWith("video/mp4") == true && it.get("height")?.asInt == height
        }?.str("url")
        return ResolvedStreams(
            audioUrl = audio,
            videoUrl = (formats.firstOrNull { it.itag() == 18 } ?: formats.firstOrNull())?.str("url").orEmpty(),
            userAgent = ANDROID_USER_AGENT,
            videoUrl1080p = videoOfHeight(1080),
            videoUrl720p = formats.firstOrNull { it.itag() == 22 }?.str("url") ?: videoOfHeight(720),
            videoUrl480p = videoOfHeight(480)
        )
    }

    private fun clientContext(name: String, version: String) = JsonObject().apply {
        add("client", JsonObject().apply {
            addProperty("clientName", name)
            addProperty("clientVersion", version)
            addProperty("hl", "es")
            addProperty("gl", "CO")
        })
    }

    private fun post(url: String, body: JsonObject, userAgent: String, clientId: String?): JsonObject {
        val request = Request.Builder()
            .url(url)
            .header("User-Agent", userAgent)
            .apply { if (clientId != null) header("X-YouTube-Client-Name", clientId) }
            .post(body.toString().toRequestBody("application/json".toMediaType()))
            .build()
        RetrofitClient.okHttpClient.newCall(request).execute().use { response ->
            if (!response.isSuccessful) throw IOException("HTTP ${response.code} from YouTube")
            return JsonParser.parseString(response.body?.string().orEmpty()).asJsonObject
        }
    }

    /** Search answers nest their "videoRenderer" items deeply; they are gathered in order. */
    private fun collectVideoRenderers(element: JsonElement, out: MutableList<JsonObject>) {
        when {
            element.isJsonArray -> element.asJsonArray.forEach { collectVideoRenderers(it, out) }
            element.isJsonObject -> element.asJsonObject.entrySet().forEach { (key, value) ->
                if (key == "videoRenderer" && value.isJsonObject) out.add(value.asJsonObject)
                else collectVideoRenderers(value, out)
            }
        }
    }

    private fun JsonObject.obj(key: String): JsonObject? = get(key)?.takeIf { it.isJsonObject }?.asJsonObject
    private fun JsonObject.str(key: String): String? = get(key)?.takeIf { it.isJsonPrimitive }?.asString
    private fun JsonObject.itag(): Int? = get("itag")?.asInt
    private fun JsonObject.list(key: String): List<JsonObject> =
        (get(key) as? JsonArray)?.filter { it.isJsonObject }?.map { it.asJsonObject }.orEmpty()
    /** Text of a {"runs":[{"text":…}]} or {"simpleText":…} field. */
    private fun JsonObject.runsText(key: String): String = obj(key)?.let { t ->
        t.str("simpleText") ?: (t.get("runs") as? JsonArray)?.joinToString("") { it.asJsonObject.str("text").orEmpty() }
    }.orEmpty()
}
