/*
 * Keeps a saved list of tracks stored for offline playback and downloads new ones in the
 * background. The list lives in a StateFlow that is mirrored as JSON in shared preferences. It is
 * loaded and pruned on construction, then rewritten after every finished download or deletion, and
 * each stored track has its streamUrl replaced by a local file URI. downloadTrack builds an
 * ordered list of candidate URLs, each with a user agent, and tries them in turn until one leaves
 * a temp file over 50,000 bytes, which is then renamed into place. Progress for running downloads
 * is published per track id in a second map flow, whose keys also mark a track as busy.
 */
package com.valbelor.player.data.download

import android.content.Context
import android.net.Uri
import android.widget.Toast
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.valbelor.player.data.api.YouTubeStreamResolver
import com.valbelor.player.data.model.Track
import java.io.File
import java.io.FileOutputStream
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import okhttp3.OkHttpClient
import okhttp3.Request

class DownloadManager(private val context: Context) {
    private val prefs = context.getSharedPreferences("titomusic_downloads_prefs", Context.MODE_PRIVATE)
    private val gson = Gson()
    private val keyDownloads = "saved_downloads_json"

    /**
     * Dispatchers.IO suits the blocking OkHttp calls and file writes. SupervisorJob keeps one
     * failed download coroutine from cancelling the others launched on this scope.
     */
    private val scope = CoroutineScope(Dispatchers.IO + SupervisorJob())
    /**
     * The folder sits under app-private filesDir and is created once, here. It holds both temp_
     * files and finished track_ files.
     */
    private val downloadDir = File(context.filesDir, "audio_downloads").apply {
        if (!exists()) mkdirs()
    }

    /**
     * The 90-second read timeout applies to each socket read, so it covers one stalled chunk or
     * stream read, not the whole download.
     */
    private val okHttpClient = OkHttpClient.Builder()
        .connectTimeout(30, TimeUnit.SECONDS)
        .readTimeout(90, TimeUnit.SECONDS)
        .writeTimeout(30, TimeUnit.SECONDS)
        .followRedirects(true)
        .followSslRedirects(true)
        .addInterceptor(com.valbelor.player.data.api.HostOverride.interceptor)
        .build()

    /**
     * The newest download comes first, because a successful download inserts its track at index 0.
     */
    private val _downloadedTracks = MutableStateFlow<List<Track>>(emptyList())
    val downloadedTracks: StateFlow<List<Track>> = _downloadedTracks.asStateFlow()

    // Mapa de progreso de descargas en curso: [TrackId -> Progress (0.0 to 1.0)]
    private val _downloadProgress = MutableStateFlow<Map<String, Float>>(emptyMap())
    val downloadProgress: StateFlow<Map<String, Float>> = _downloadProgress.asStateFlow()

    /**
     * Runs loadDownloads on whichever thread builds this object, which means a preference read
     * plus a disk check for every stored track.
     */
    init {
        loadDownloads()
    }

    /**
     * Restores the saved list and drops any entry whose local file is gone or too small. Blank or
     * missing JSON leaves the list empty.
     */
    private fun loadDownloads() {
        val json = prefs.getString(keyDownloads, null)
        if (!json.isNullOrBlank()) {
            try {
                val type = object : TypeToken<List<Track>>() {}.type
                val saved: List<Track> = gson.fromJson(json, type) ?: emptyList()
                val migrated = saved.map { it.sanitized() }
                // Validar que los archivos locales realmente existan y tengan tamaño real
                val valid = migrated.filter { track ->
                    try {
                        // Only a file URI gives a path to an existing file here. A remote URL's
                        // path never names a file in the app's storage, so such entries are
                        // filtered out.
                        val uri = android.net.Uri.parse(track.streamUrl)
                        val path = uri.path ?: ""
                        val file = File(path)
                        // This is the same 50,000-byte threshold that downloadTrack uses to accept
                        // a file, so a download that was accepted also survives the reload.
                        file.exists() && file.length() > 50_000L // Exige > 50KB
                    } catch (e: Exception) {
                        false
                    }
                }
                _downloadedTracks.value = valid
                // Preferences are rewritten only when something was pruned, so a clean start makes
                // no write.
                if (valid.size != saved.size) {
                    saveDownloads(valid)
                }
            } catch (_: Exception) {
                // A JSON parse failure empties the in-memory list but leaves the stored string
                // untouched.
                _downloadedTracks.value = emptyList()
            }
        }
    }

    /**
     * Checks list membership only. Unlike getDownloadedTrack, it does not look at the file on
     * disk.
     */
    fun isDownloaded(trackId: String): Boolean = _downloadedTracks.value.any { it.id == trackId }

    /**
     * True from the moment downloadTrack adds the id at 0.05 until the finally block removes it.
     */
    fun isDownloading(trackId: String): Boolean = _downloadProgress.value.containsKey(trackId)

    fun getDownloadProgress(trackId: String): Float? = _downloadProgress.value[trackId]

    /**
     * Returns the track only if its file still exists and is over 50,000 bytes. A failing entry
     * stays in the list; the method just returns null.
     */
    fun getDownloadedTrack(trackId: String): Track? {
        val track = _downloadedTracks.value.find { it.id == trackId } ?: return null
        // Asegurar de que el archivo todavía es válido en disco
        try {
            val uri = android.net.Uri.parse(track.streamUrl)
            val path = uri.path ?: ""
            val file = File(path)
            if (file.exists() && file.length() > 50_000L) return track
        } catch (_: Exception) {}
        return null
    }

    /**
     * Returns at once if the track is already stored or its id is already in the progress map.
     * Otherwise all the work runs on the IO scope.
     */
    fun downloadTrack(track: Track) {
        if (isDownloaded(track.id) || isDownloading(track.id)) return
        // The id is added before the coroutine starts, so a second call for the same track returns
        // above. The 0.05 starting value matches the lower bound that every later progress value
        // is clamped to, so the bar never moves backwards.
        _downloadProgress.update { it + (track.id to 0.05f) }

        scope.launch {
            // Any character other than letters, digits and underscore becomes an underscore. For
            // example, "yt:abc-1" becomes "yt_abc_1". This keeps the id usable as part of a file
            // name.
            val safeId = track.id.replace(Regex("[^a-zA-Z0-9_]"), "_")
            val tempFile = File(downloadDir, "temp_$safeId.tmp")
            val ytId = track.getYoutubeVideoId()

            val browserUserAgent = "Mozilla/5.0 (Linux; Android 14; Mobile) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/124.0.0.0 Mobile Safari/537.36"
            // Each entry pairs a URL with the User-Agent to send. The entries are tried in
            // insertion order, and the first one that succeeds wins.
            val candidates = mutableListOf<Pair<String, String>>()

            // 1. Resolver flujos directos de YouTube usando extractor directo
            if (!ytId.isNullOrBlank()) {
                // runCatching turns any resolver exception into null. Only URLs on YouTube's video
                // host are kept, and the video URL is added only when it differs from the audio
                // URL.
                val resolved = runCatching { YouTubeStreamResolver.resolve(ytId) }.getOrNull()
                if (resolved != null && resolved.audioUrl.contains("googlevideo.com")) {
                    candidates.add(resolved.audioUrl to resolved.userAgent)
                }
                if (resolved != null && resolved.videoUrl.contains("googlevideo.com") && resolved.videoUrl != resolved.audioUrl) {
                    candidates.add(resolved.videoUrl to resolved.userAgent)
                }

                // 2. Respaldo con la instancia proxy (itag 140 y 251)
                val proxyBaseUrl = "https://yt.audioproxy.example"
                // These proxy candidates exist only when the track has a YouTube id. Later the
                // itag in the URL decides the file extension: 140 gives .m4a and 251 gives .webm.
                candidates.add("$proxyBaseUrl/latest_version?id=$ytId&itag=140&local=true" to browserUserAgent)
                candidates.add("$proxyBaseUrl/latest_version?id=$ytId&itag=251&local=true" to browserUserAgent)
            }

            // 3. Respaldo con la URL de streaming directo del track (con parámetro local proxy)
            if (track.streamUrl.isNotBlank()) {
                var originalUrl = track.streamUrl
                // A latest_version URL without local=true gets the flag appended. The separator is
                // "&" if the URL already has a query and "?" otherwise.
                if (originalUrl.contains("latest_version") && !originalUrl.contains("local=true")) {
                    val separator = if (originalUrl.contains("?")) "&" else "?"
                    originalUrl = "$originalUrl${separator}local=true"
                }
                // Skips a URL that is already a candidate. A fixed mobile-app agent is used for
                // video-host URLs, and the browser agent for everything else.
                if (candidates.none { it.first == originalUrl }) {
                    val ua = if (originalUrl.contains("googlevideo.com")) {
                        "com.google.ios.youtube/20.10.4 (iPhone16,2; U; CPU iOS 18_3_2 like Mac OS X;)"
                    } else browserUserAgent
                    candidates.add(originalUrl to ua)
                }
            }

            try {
                var downloaded = false
                var detectedContentType = ""
                var downloadedUrl: String? = null

                for ((url, ua) in candidates) {
                    try {
                        // Video-host URLs are fetched in 512 KB Range requests. All other URLs are
                        // read as a single streamed response.
                        if (url.contains("googlevideo.com")) {
                            // Descarga fragmentada (Chunking) para googlevideo.com
                            val chunkSize = 512 * 1024L // Bloques de 512KB
                            var currentOffset = 0L
                            var totalSize = -1L
                            val fos = FileOutputStream(tempFile)
                            var chunkFailed = false

                            try {
                                // A negative totalSize means the length is still unknown, so the
                                // loop keeps requesting until a Content-Range total or a 200
                                // response sets it.
                                while (totalSize < 0 || currentOffset < totalSize) {
                                    // For example, with a total of 1,000,000 and an offset of
                                    // 524,288, the end is min(1,048,575, 999,999) = 999,999.
                                    // Before the total is known, the first request asks for bytes
                                    // 0-524287.
                                    val rangeEnd = if (totalSize > 0) {
                                        minOf(currentOffset + chunkSize - 1L, totalSize - 1L)
                                    } else {
                                        currentOffset + chunkSize - 1L
                                    }

                                    val rangeRequest = Request.Builder()
                                        .url(url)
                                        .header("User-Agent", ua)
                                        .header("Range", "bytes=$currentOffset-$rangeEnd")
                                        .build()

                                    okHttpClient.newCall(rangeRequest).execute().use { rangeResp ->
                                        if (!rangeResp.isSuccessful && rangeResp.code != 206) {
                                            chunkFailed = true
                                            return@use
                                        }

                                        val respContentType = rangeResp.header("Content-Type").orEmpty().lowercase()
                                        // An HTML or JSON body means an error page rather than
                                        // audio, so this candidate is abandoned.
                                        if (respContentType.contains("text/html") || respContentType.contains("application/json")) {
                                            chunkFailed = true
                                            return@use
                                        }

                                        if (detectedContentType.isBlank()) {
                                            detectedContentType = respContentType
                                        }

                                        // A header such as "bytes 0-524287/3000000" sets totalSize
                                        // to 3,000,000. A "*" or a non-positive value leaves the
                                        // total unchanged.
                                        val contentRange = rangeResp.header("Content-Range")
                                        if (!contentRange.isNullOrBlank() && contentRange.contains("/")) {
                                            val total = contentRange.substringAfterLast("/").trim().toLongOrNull()
                                            if (total != null && total > 0) totalSize = total
                                        }

                                        // bytes() reads the whole chunk into memory, which is at
                                        // most 512 KB per request when the server honours the
                                        // range.
                                        val bytes = rangeResp.body?.bytes()
                                        if (bytes == null || bytes.isEmpty()) {
                                            chunkFailed = true
                                            return@use
                                        }

                                        fos.write(bytes)
                                        currentOffset += bytes.size

                                        // Without a known total, the size is estimated at 16,000
                                        // bytes per second with a 180-second minimum. For example,
                                        // a 120 s track gives 2,880,000, so after 524,288 bytes
                                        // the progress is about 0.18.
                                        val p = if (totalSize > 0) {
                                            (currentOffset.toFloat() / totalSize.toFloat()).coerceIn(0.05f, 0.98f)
                                        } else {
                                            val estimatedTotal = (track.durationSeconds.coerceAtLeast(180) * 16000L)
                                            (currentOffset.toFloat() / estimatedTotal.toFloat()).coerceIn(0.05f, 0.98f)
                                        }
                                        _downloadProgress.update { it + (track.id to p) }

                                        // Una respuesta 200 entrega el archivo completo
                                        if (rangeResp.code == 200) {
                                            // Setting the total to the bytes already written ends
                                            // the while loop after this response.
                                            totalSize = currentOffset
                                        }
                                    }
                                    if (chunkFailed) break
                                }
                            } finally {
                                fos.flush()
                                fos.close()
                            }

                            // On failure, the partial file is removed and the detected type is
                            // cleared, so the next candidate's Content-Type decides the extension.
                            if (!chunkFailed && tempFile.exists() && tempFile.length() > 50_000L) {
                                downloaded = true
                                downloadedUrl = url
                            } else {
                                if (tempFile.exists()) tempFile.delete()
                                detectedContentType = ""
                            }
                        } else {
                            // Descarga convencional para CDN / músicas alternativas
                            val streamReq = Request.Builder().url(url).header("User-Agent", ua).build()
                            // This response is closed on every early continue and in the finally
                            // block below, so no connection is left open.
                            val streamResp = okHttpClient.newCall(streamReq).execute()
                            if (!streamResp.isSuccessful) {
                                streamResp.close()
                                continue
                            }

                            val contentType = streamResp.header("Content-Type").orEmpty().lowercase()
                            val body = streamResp.body
                            if (contentType.contains("text/html") || contentType.contains("application/json") || body == null) {
                                streamResp.close()
                                continue
                            }

                            detectedContentType = contentType
                            var totalBytes = body.contentLength()
                            // A missing or zero Content-Length falls back to the same duration
                            // estimate, floored at 1,000,000 bytes, and is used only for progress.
                            if (totalBytes <= 0) {
                                val approxBytes = (track.durationSeconds.coerceAtLeast(180) * 16000L)
                                totalBytes = approxBytes.coerceAtLeast(1_000_000L)
                            }

                            val inputStream = body.byteStream()
                            val fos = FileOutputStream(tempFile)
                            val buffer = ByteArray(16 * 1024)
                            var bytesRead: Int
                            var downloadedBytes = 0L

                            try {
                                // Progress is pushed to the flow after every 16 KB read, and each
                                // value is clamped to between 0.05 and 0.98.
                                while (inputStream.read(buffer).also { bytesRead = it } != -1) {
                                    fos.write(buffer, 0, bytesRead)
                                    downloadedBytes += bytesRead
                                    val progress = (downloadedBytes.toFloat() / totalBytes.toFloat()).coerceIn(0.05f, 0.98f)
                                    _downloadProgress.update { it + (track.id to progress) }
                                }
                            } finally {
                                fos.flush()
                                fos.close()
                                inputStream.close()
                                streamResp.close()
                            }

                            // Unlike the chunked branch, a file at or under 50,000 bytes is not
                            // deleted here. The next candidate simply overwrites it.
                            if (tempFile.exists() && tempFile.length() > 50_000L) {
                                downloaded = true
                                downloadedUrl = url
                            }
                        }
                    } catch (e: Exception) {
                        // Intentar con siguiente candidato si hay un error de red o descarga
                        if (tempFile.exists()) tempFile.delete()
                    }
                    // Stops at the first candidate that produced a valid file. Exceptions inside
                    // the loop only move on to the next candidate.
                    if (downloaded) break
                }

                if (downloaded && downloadedUrl != null) {
                    // The Content-Type is checked first and the itag in the URL second. For
                    // example, "audio/webm" gives .webm, "audio/mp4" gives .m4a, and an
                    // unrecognised type gives .m4a.
                    val extension = when {
                        detectedContentType.contains("webm") || downloadedUrl.contains("itag=251") -> ".webm"
                        detectedContentType.contains("mp4") || detectedContentType.contains("m4a") || downloadedUrl.contains("itag=140") -> ".m4a"
                        detectedContentType.contains("mpeg") || detectedContentType.contains("mp3") -> ".mp3"
                        else -> ".m4a"
                    }
                    val finalFile = File(downloadDir, "track_${safeId}${extension}")

                    // Earlier files for the same id with any of the three extensions are deleted
                    // first, so a change of format still leaves a single track file.
                    if (tempFile.exists() && tempFile.length() > 50_000L) {
                        // Limpiar versiones antiguas
                        listOf(".m4a", ".webm", ".mp3").forEach { ext ->
                            val oldFile = File(downloadDir, "track_${safeId}${ext}")
                            if (oldFile.exists()) oldFile.delete()
                        }
                        
                        // The stored track keeps all its fields except streamUrl, which becomes
                        // the final file's URI, and the isDownloaded flag.
                        tempFile.renameTo(finalFile)

                        val localUri = Uri.fromFile(finalFile).toString()
                        val downloadedTrack = track.copy(streamUrl = localUri, isDownloaded = true)
                        
                        // The Toast has to be shown on the main thread. The list update removes
                        // any old entry for this id before inserting the new one at the front.
                        withContext(Dispatchers.Main) {
                            val currentList = _downloadedTracks.value.toMutableList()
                            currentList.removeAll { it.id == track.id }
                            currentList.add(0, downloadedTrack)
                            _downloadedTracks.value = currentList
                            saveDownloads(currentList)
                            Toast.makeText(context, "¡Descargada! Ya puedes escuchar \"${track.title}\" sin internet", Toast.LENGTH_SHORT).show()
                        }
                    } else {
                        withContext(Dispatchers.Main) {
                            Toast.makeText(context, "Error al guardar el archivo", Toast.LENGTH_SHORT).show()
                        }
                    }
                } else {
                    withContext(Dispatchers.Main) {
                        Toast.makeText(context, "No se pudo iniciar la descarga, intenta nuevamente", Toast.LENGTH_SHORT).show()
                    }
                }
            } catch (e: Exception) {
                e.printStackTrace()
                if (tempFile.exists()) tempFile.delete()
                withContext(Dispatchers.Main) {
                    Toast.makeText(context, "Error al descargar canción", Toast.LENGTH_SHORT).show()
                }
            } finally {
                // The finally block runs on every outcome, so isDownloading turns false whether
                // the download succeeded or failed.
                _downloadProgress.update { it - track.id }
            }
        }
    }

    /**
     * Deletes both the track_ and temp_ names for all four extensions. The temp_ plus .tmp
     * combination is the file name that downloadTrack writes to.
     */
    fun deleteDownload(trackId: String) {
        val safeId = trackId.replace(Regex("[^a-zA-Z0-9_]"), "_")
        listOf(".m4a", ".webm", ".mp3", ".tmp").forEach { ext ->
            val file = File(downloadDir, "track_${safeId}${ext}")
            if (file.exists()) file.delete()
            val tempFile = File(downloadDir, "temp_$safeId$ext")
            if (tempFile.exists()) tempFile.delete()
        }
        
        // The list and the preferences are updated even when no file existed for this id.
        val currentList = _downloadedTracks.value.filter { it.id != trackId }
        _downloadedTracks.value = currentList
        saveDownloads(currentList)
    }

    /**
     * Adds up the sizes of the files behind the stored URIs. Missing files and unparsable entries
     * count as zero.
     */
    fun getTotalStorageUsedBytes(): Long {
        var totalSize = 0L
        _downloadedTracks.value.forEach { track ->
            try {
                val uri = Uri.parse(track.streamUrl)
                val path = uri.path ?: ""
                val file = File(path)
                if (file.exists()) {
                    totalSize += file.length()
                }
            } catch (_: Exception) {}
        }
        return totalSize
    }

    /**
     * apply() writes asynchronously, so the in-memory flow is always set before the stored copy
     * catches up.
     */
    private fun saveDownloads(list: List<Track>) {
        val json = gson.toJson(list)
        prefs.edit().putString(keyDownloads, json).apply()
    }
}
