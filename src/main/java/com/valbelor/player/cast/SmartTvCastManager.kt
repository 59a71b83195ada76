/*
 * Finds TVs on the local network and plays the current video on them. Discovery sends an SSDP
 * M-SEARCH for DLNA MediaRenderers and DIAL devices and reads each answer's device description.
 * A TV with an AVTransport service gets the stream URL through SetAVTransportURI and Play; a
 * DIAL-only TV gets the YouTube app launched with the video ID. A video known only by its YouTube
 * ID streams from its resolved progressive URL. Web cast serves a page with the video from a small
 * HTTP server in the app, for a TV's browser. Google Cast goes through the Cast
 * framework (TitoCastOptionsProvider): the video is prepared first and loaded once a session
 * starts. Every change is published as one CastUiState.
 */
package com.valbelor.player.cast

import android.app.Activity
import android.content.Context
import android.net.Uri
import android.text.TextUtils
import com.google.android.gms.cast.MediaInfo
import com.google.android.gms.cast.MediaLoadRequestData
import com.google.android.gms.cast.MediaMetadata
import com.google.android.gms.cast.framework.CastContext
import com.google.android.gms.cast.framework.CastSession
import com.google.android.gms.cast.framework.SessionManagerListener
import com.google.android.gms.common.images.WebImage
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.valbelor.player.data.api.HostOverride
import com.valbelor.player.data.api.YouTubeStreamResolver
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.w3c.dom.Element
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.Inet4Address
import java.net.InetSocketAddress
import java.net.NetworkInterface
import java.net.ServerSocket
import java.net.Socket
import java.net.SocketTimeoutException
import java.net.URL
import java.util.concurrent.TimeUnit
import javax.xml.parsers.DocumentBuilderFactory
import kotlin.concurrent.thread

class SmartTvCastManager(private val context: Context) {
    companion object {
        private const val SSDP_GROUP = "239.255.255.250"
        private const val SSDP_PORT = 1900
        private const val SCAN_WINDOW_MS = 2500L
        private const val AV_TRANSPORT = "urn:schemas-upnp-org:service:AVTransport:1"
        private val SEARCH_TARGETS = listOf(
            "urn:schemas-upnp-org:device:MediaRenderer:1",
            "urn:dial-multiscreen-org:service:dial:1"
        )
        private const val KEY_LINKED_TVS = "linked_tvs_json"
    }

    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /**
     * TVs live on the local network, so this client goes to them directly and carries no
     * HostOverride interceptor: under the setting, discovery already answers with addresses on
     * this machine.
     */
    private val http = OkHttpClient.Builder()
        .connectTimeout(4, TimeUnit.SECONDS)
        .readTimeout(8, TimeUnit.SECONDS)
        .build()

    private val prefs = context.getSharedPreferences("cast_linked_tvs_prefs", Context.MODE_PRIVATE)
    private val gson = Gson()

    // TVs cast to before are listed right away, ahead of any scan.
    private val _state = MutableStateFlow(CastUiState(discoveredTvs = linkedTvs()))
    val state: StateFlow<CastUiState> = _state.asStateFlow()

    /** URL of the running DIAL app, which a DELETE stops. */
    @Volatile private var dialRunUrl: String? = null
    @Volatile private var webServer: ServerSocket? = null
    /** The video the in-app server shows at "/" and streams at "/media" when it is a local file. */
    @Volatile private var servedVideo: CastVideoItem? = null
    /** The URL the web cast page plays when servedVideo is not a local file, resolved ahead of the page. */
    @Volatile private var webCastStreamUrl: String? = null
    @Volatile private var castContext: CastContext? = null
    @Volatile private var pendingNativeCast: NativeCastRequest? = null

    private class NativeCastRequest(val video: CastVideoItem, val url: String, val startSeconds: Int)

    // ── Descubrimiento ─────────────────────────────────────────────────────

    /**
     * Does nothing while a scan runs. Each answering location is read once; TVs remembered from
     * earlier casts stay listed, marked as linked, even when they do not answer this time.
     */
    fun scanForSmartTvs() {
        if (_state.value.isScanning) return
        _state.update { it.copy(isScanning = true, statusMessage = null) }
        scope.launch {
            val found = runCatching { discoverLocations() }.getOrDefault(emptySet())
                .mapNotNull { runCatching { readDevice(it) }.getOrNull() }
                .distinctBy { it.id }
            val linked = linkedTvs()
            val tvs = found.map { tv -> if (linked.any { it.id == tv.id }) tv.copy(isPairedCodeTv = true) else tv } +
                linked.filter { l -> found.none { it.id == l.id } }
            _state.update {
                it.copy(
                    isScanning = false,
                    discoveredTvs = tvs,
                    statusMessage = if (tvs.isEmpty()) "No se encontraron televisores en tu red Wi-Fi" else null
                )
            }
        }
    }

    /**
     * Under the setting the search goes to the stand-in's host, at the UDP port with the same
     * number as its HTTP port; unset, to the SSDP multicast group. Answers are unicast back to
     * this socket until the scan window closes.
     */
    private fun discoverLocations(): Set<String> {
        val target = HostOverride.base?.toHttpUrl()?.let { InetSocketAddress(it.host, it.port) }
            ?: InetSocketAddress(SSDP_GROUP, SSDP_PORT)
        val locations = linkedSetOf<String>()
        DatagramSocket().use { socket ->
            socket.soTimeout = 300
            for (st in SEARCH_TARGETS) {
                val search = ("M-SEARCH * HTTP/1.1\r\nHOST: $SSDP_GROUP:$SSDP_PORT\r\n" +
                    "MAN: \"ssdp:discover\"\r\nMX: 2\r\nST: $st\r\n\r\n").toByteArray()
                socket.send(DatagramPacket(search, search.size, target))
            }
            val buffer = ByteArray(4096)
            val end = System.currentTimeMillis() + SCAN_WINDOW_MS
            while (System.currentTimeMillis() < end) {
                val packet = DatagramPacket(buffer, buffer.size)
                try {
                    socket.receive(packet)
                } catch (e: SocketTimeoutException) {
                    continue
                }
                String(packet.data, 0, packet.length).lineSequence()
                    .firstOrNull { it.startsWith("LOCATION:", ignoreCase = true) }
                    ?.substringAfter(':')?.trim()?.let { locations += it }
            }
        }
        return locations
    }

    /** Reads one device description; the DIAL Application-URL comes as a response header. */
    private fun readDevice(location: String): SmartTvDevice {
        http.newCall(Request.Builder().url(location).build()).execute().use { response ->
            if (!response.isSuccessful) throw IOException("description ${response.code}")
            val doc = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(response.body!!.byteStream())
            fun text(tag: String) = doc.getElementsByTagName(tag).item(0)?.textContent?.trim()
            val services = doc.getElementsByTagName("service")
            val controlUrl = (0 until services.length).map { services.item(it) as Element }
                .firstOrNull { it.getElementsByTagName("serviceType").item(0)?.textContent?.contains("AVTransport") == true }
                ?.getElementsByTagName("controlURL")?.item(0)?.textContent?.trim()
                ?.let { URL(URL(location), it).toString() }
            return SmartTvDevice(
                id = text("UDN") ?: location,
                name = text("friendlyName") ?: "Smart TV",
                manufacturer = text("manufacturer").orEmpty(),
                hostIp = URL(location).host,
                dialAppUrl = response.header("Application-URL"),
                avTransportControlUrl = controlUrl
            )
        }
    }

    // ── Transmisión a la TV ────────────────────────────────────────────────

    /**
     * Uses AVTransport when the TV has it and the video has a URL a TV can open, else the DIAL
     * YouTube launch (see sendToTv for a YouTube-only video). onLocalPause runs on the main thread
     * once the TV has started playing; a TV that refuses leaves a status message and local playback
     * untouched.
     */
    fun castVideo(device: SmartTvDevice, video: CastVideoItem, startPositionSeconds: Int, onLocalPause: () -> Unit) {
        _state.update { it.copy(statusMessage = "Conectando con ${device.name}…") }
        scope.launch {
            val result = runCatching { sendToTv(device, video, startPositionSeconds) }
            if (result.getOrDefault(false)) {
                val linked = device.copy(isPairedCodeTv = true)
                saveLinkedTvs(linkedTvs().filter { it.id != device.id } + linked)
                launch(Dispatchers.Main) { onLocalPause() }
                _state.update { s ->
                    s.copy(
                        discoveredTvs = s.discoveredTvs.map { if (it.id == device.id) linked else it },
                        connectedTv = linked,
                        activeCastVideo = video,
                        isCastPlaying = true,
                        statusMessage = "Reproduciendo en ${device.name}"
                    )
                }
            } else {
                _state.update {
                    it.copy(
                        connectedTv = null,
                        activeCastVideo = null,
                        isCastPlaying = false,
                        statusMessage = if (result.isFailure) "No se pudo transmitir a ${device.name}"
                        else "${device.name} no puede reproducir este video"
                    )
                }
            }
        }
    }

    /**
     * True once the TV plays; false when neither route fits this video. A YouTube-only video goes
     * by DIAL to a TV with the YouTube app, and as its resolved stream to any other.
     */
    private suspend fun sendToTv(device: SmartTvDevice, video: CastVideoItem, startSeconds: Int): Boolean {
        val controlUrl = device.avTransportControlUrl
        val url = mediaUrlFor(video, resolveYouTube = device.dialAppUrl == null)
        if (controlUrl != null && url != null) {
            val didl = "<DIDL-Lite xmlns=\"urn:schemas-upnp-org:metadata-1-0/DIDL-Lite/\" " +
                "xmlns:dc=\"http://purl.org/dc/elements/1.1/\" xmlns:upnp=\"urn:schemas-upnp-org:metadata-1-0/upnp/\">" +
                "<item id=\"0\" parentID=\"-1\" restricted=\"1\"><dc:title>${escape(video.title)}</dc:title>" +
                "<dc:creator>${escape(video.author)}</dc:creator><upnp:class>object.item.videoItem</upnp:class>" +
                "<res protocolInfo=\"http-get:*:video/mp4:*\">${escape(url)}</res></item></DIDL-Lite>"
            soap(controlUrl, "SetAVTransportURI", "<CurrentURI>${escape(url)}</CurrentURI><CurrentURIMetaData>${escape(didl)}</CurrentURIMetaData>")
            soap(controlUrl, "Play", "<Speed>1</Speed>")
            if (startSeconds > 0) {
                val target = "%d:%02d:%02d".format(startSeconds / 3600, startSeconds / 60 % 60, startSeconds % 60)
                runCatching { soap(controlUrl, "Seek", "<Unit>REL_TIME</Unit><Target>$target</Target>") }
            }
            return true
        }
        val appUrl = device.dialAppUrl ?: return false
        val videoId = video.youtubeVideoId ?: return false
        val launch = Request.Builder().url(appUrl.trimEnd('/') + "/YouTube")
            .post("v=$videoId&t=$startSeconds".toRequestBody("text/plain; charset=utf-8".toMediaType()))
            .build()
        http.newCall(launch).execute().use {
            if (!it.isSuccessful) throw IOException("DIAL ${it.code}")
            dialRunUrl = it.header("Location")
        }
        return true
    }

    /** Sends one AVTransport action; a SOAP fault (an HTTP error) throws. */
    private fun soap(controlUrl: String, action: String, args: String) {
        val envelope = "<?xml version=\"1.0\" encoding=\"utf-8\"?><s:Envelope " +
            "xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\" s:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\">" +
            "<s:Body><u:$action xmlns:u=\"$AV_TRANSPORT\"><InstanceID>0</InstanceID>$args</u:$action></s:Body></s:Envelope>"
        val request = Request.Builder().url(controlUrl)
            .header("SOAPAction", "\"$AV_TRANSPORT#$action\"")
            .post(envelope.toRequestBody("text/xml; charset=\"utf-8\"".toMediaType()))
            .build()
        http.newCall(request).execute().use {
            if (!it.isSuccessful) throw IOException("$action ${it.code}")
        }
    }

    /**
     * A web stream goes to the TV as the setting addresses it; a local file (a download) is
     * served by the in-app server. A video with only a YouTube ID gets its resolved progressive
     * stream (video with audio), also as the setting addresses it; null when it does not resolve.
     */
    private suspend fun mediaUrlFor(video: CastVideoItem, resolveYouTube: Boolean = true): String? {
        video.directMp4Url?.takeIf { it.startsWith("http") }?.let { return runCatching { HostOverride.rewrite(it) }.getOrNull() }
        if (localUriOf(video) == null) return video.youtubeVideoId?.takeIf { resolveYouTube }
            ?.let { YouTubeStreamResolver.resolve(it).videoUrl.ifBlank { null } }
            ?.let { runCatching { HostOverride.rewrite(it) }.getOrNull() }
        servedVideo = video
        return webServerBase() + "media"
    }

    private fun localUriOf(video: CastVideoItem): String? =
        listOfNotNull(video.localVideoUri, video.localAudioUri, video.directMp4Url)
            .firstOrNull { it.startsWith("file:") || it.startsWith("content:") }

    /** Pauses or resumes the connected TV; isCastPlaying follows only when the TV accepts. */
    fun sendRemotePlayPause() {
        val tv = _state.value.connectedTv ?: return
        val playing = _state.value.isCastPlaying
        scope.launch {
            val sent = runCatching {
                when {
                    tv.isGoogleCast -> withContext(Dispatchers.Main) {
                        castContext?.sessionManager?.currentCastSession?.remoteMediaClient?.togglePlayback() != null
                    }
                    tv.avTransportControlUrl != null -> {
                        if (playing) soap(tv.avTransportControlUrl, "Pause", "")
                        else soap(tv.avTransportControlUrl, "Play", "<Speed>1</Speed>")
                        true
                    }
                    else -> false
                }
            }.getOrDefault(false)
            _state.update {
                if (sent) it.copy(isCastPlaying = !playing) else it.copy(statusMessage = "No se pudo controlar ${tv.name}")
            }
        }
    }

    /** Stops the TV (or the Google Cast session) and the web cast, and forgets the active video. */
    fun stopCasting() {
        val tv = _state.value.connectedTv
        val runUrl = dialRunUrl
        dialRunUrl = null
        closeWebServer()
        _state.update {
            it.copy(
                connectedTv = null,
                activeCastVideo = null,
                isCastPlaying = false,
                webCastUrl = null,
                isWebCastActive = false,
                statusMessage = tv?.let { t -> "Transmisión detenida en ${t.name}" }
            )
        }
        if (tv == null) return
        scope.launch {
            runCatching {
                when {
                    tv.isGoogleCast -> withContext(Dispatchers.Main) { castContext?.sessionManager?.endCurrentSession(true) }
                    tv.avTransportControlUrl != null -> soap(tv.avTransportControlUrl, "Stop", "")
                    runUrl != null -> http.newCall(Request.Builder().url(runUrl).delete().build()).execute().close()
                }
            }
        }
    }

    fun clearStatusMessage() {
        _state.update { it.copy(statusMessage = null) }
    }

    // ── TV vinculadas ──────────────────────────────────────────────────────

    /** Olvida una TV vinculada: deja de recordarla y la quita de la lista hasta el próximo escaneo. */
    fun forgetPairedTv(device: SmartTvDevice) {
        saveLinkedTvs(linkedTvs().filter { it.id != device.id })
        _state.update { s -> s.copy(discoveredTvs = s.discoveredTvs.filter { it.id != device.id }) }
    }

    private fun linkedTvs(): List<SmartTvDevice> = runCatching {
        gson.fromJson<List<SmartTvDevice>>(
            prefs.getString(KEY_LINKED_TVS, null),
            object : TypeToken<List<SmartTvDevice>>() {}.type
        )
    }.getOrNull() ?: emptyList()

    private fun saveLinkedTvs(tvs: List<SmartTvDevice>) {
        prefs.edit().putString(KEY_LINKED_TVS, gson.toJson(tvs)).apply()
    }

    // ── Proyección web ─────────────────────────────────────────────────────

    /**
     * Turns web cast off when it is on. Otherwise, with a video, serves a page at
     * http://<this device's LAN address>:<port>/ that a TV's browser can open; with no video,
     * only leaves a status message.
     */
    fun toggleWebCast(video: CastVideoItem?) {
        if (_state.value.isWebCastActive) {
            if (_state.value.connectedTv == null) closeWebServer()
            _state.update { it.copy(isWebCastActive = false, webCastUrl = null) }
            return
        }
        if (video == null) {
            _state.update { it.copy(statusMessage = "Reproduce una canción para proyectarla") }
            return
        }
        scope.launch {
            webCastStreamUrl = runCatching { mediaUrlFor(video) }.getOrNull()
            servedVideo = video
            val url = runCatching { webServerBase() }.getOrNull()
            _state.update {
                if (url == null) it.copy(statusMessage = "No se pudo iniciar la proyección")
                else it.copy(isWebCastActive = true, webCastUrl = url, statusMessage = "Abre $url en el navegador de tu TV")
            }
        }
    }

    /** Starts the in-app server on a free port when none runs, and returns its base URL. */
    @Synchronized
    private fun webServerBase(): String {
        val server = webServer?.takeIf { !it.isClosed } ?: ServerSocket(0).also { s ->
            webServer = s
            thread(isDaemon = true, name = "MusicGoWebCast") {
                while (!s.isClosed) {
                    val socket = runCatching { s.accept() }.getOrNull() ?: break
                    thread(isDaemon = true) { runCatching { serve(socket) } }
                }
            }
        }
        return "http://${lanAddress()}:${server.localPort}/"
    }

    @Synchronized
    private fun closeWebServer() {
        runCatching { webServer?.close() }
        webServer = null
    }

    /** The first IPv4 address of an active, non-loopback interface (the Wi-Fi one on a phone). */
    private fun lanAddress(): String = NetworkInterface.getNetworkInterfaces().toList()
        .filter { it.isUp && !it.isLoopback }
        .flatMap { it.inetAddresses.toList() }
        .firstOrNull { it is Inet4Address }?.hostAddress ?: "127.0.0.1"

    private fun serve(socket: Socket) = socket.use {
        val reader = it.getInputStream().bufferedReader()
        val path = reader.readLine()?.split(' ')?.getOrNull(1)?.substringBefore('?') ?: return
        while (!reader.readLine().isNullOrEmpty()) Unit
        val video = servedVideo
        val local = video?.let(::localUriOf)
        val out = it.getOutputStream()
        when {
            video != null && path == "/" ->
                respond(out, "200 OK", "text/html; charset=utf-8", webCastPage(video).byteInputStream())
            local != null && path == "/media" ->
                respond(out, "200 OK", context.contentResolver.getType(Uri.parse(local)) ?: "video/mp4",
                    context.contentResolver.openInputStream(Uri.parse(local)) ?: throw IOException(local))
            else -> respond(out, "404 Not Found", "text/plain", "No encontrado".byteInputStream())
        }
    }

    private fun respond(out: OutputStream, status: String, type: String, body: InputStream) {
        out.write("HTTP/1.1 $status\r\nContent-Type: $type\r\nConnection: close\r\n\r\n".toByteArray())
        body.use { it.copyTo(out) }
        out.flush()
    }

    private fun webCastPage(video: CastVideoItem): String {
        val src = webCastStreamUrl?.takeIf { localUriOf(video) == null } ?: "/media"
        return """<!DOCTYPE html>
<html lang="es"><head><meta charset="utf-8"><title>${escape(video.title)} · MusicGo</title>
<style>body{margin:0;background:#000;color:#fff;font-family:sans-serif}video{width:100vw;height:90vh}</style></head>
<body><video src="${escape(src)}" poster="${escape(video.thumbnailUrl)}" controls autoplay playsinline></video>
<p>${escape(video.title)} · ${escape(video.author)}</p></body></html>"""
    }

    private fun escape(text: String): String = TextUtils.htmlEncode(text)

    // ── Google Cast ────────────────────────────────────────────────────────

    /**
     * The Cast framework must be reached on the main thread, so this hops there itself: the
     * activity calls it from the IO dispatcher. Without Google Play services the framework throws;
     * Google Cast then stays off and prepareCurrentVideoForNativeCastSelection says so.
     */
    suspend fun bindActivityCastContext(activity: Activity) = withContext(Dispatchers.Main) {
        if (castContext != null) return@withContext
        val cast = runCatching { CastContext.getSharedInstance(activity.applicationContext) }.getOrNull()
            ?: return@withContext
        castContext = cast
        cast.sessionManager.addSessionManagerListener(object : SessionManagerListener<CastSession> {
            override fun onSessionStarted(session: CastSession, sessionId: String) = loadPendingNativeCast(session)
            override fun onSessionResumed(session: CastSession, wasSuspended: Boolean) = loadPendingNativeCast(session)
            override fun onSessionEnded(session: CastSession, error: Int) {
                _state.update { if (it.connectedTv?.isGoogleCast == true) it.copy(connectedTv = null, activeCastVideo = null, isCastPlaying = false) else it }
            }
            override fun onSessionStarting(session: CastSession) = Unit
            override fun onSessionStartFailed(session: CastSession, error: Int) {
                _state.update { it.copy(statusMessage = "No se pudo conectar con Google Cast") }
            }
            override fun onSessionEnding(session: CastSession) = Unit
            override fun onSessionResuming(session: CastSession, sessionId: String) = Unit
            override fun onSessionResumeFailed(session: CastSession, error: Int) = Unit
            override fun onSessionSuspended(session: CastSession, reason: Int) = Unit
        }, CastSession::class.java)
    }

    /**
     * Keeps a castable URL for the video, to be loaded when the user picks a Google Cast device
     * (or at once when a session is already open). onPrepared runs on the main thread only when
     * Google Cast is available.
     */
    fun prepareCurrentVideoForNativeCastSelection(video: CastVideoItem, startPositionSeconds: Int, onPrepared: () -> Unit) {
        _state.update { it.copy(prepareProgress = 0f) }
        scope.launch {
            val url = runCatching { mediaUrlFor(video) }.getOrNull()
            pendingNativeCast = url?.let { NativeCastRequest(video, it, startPositionSeconds) }
            val cast = castContext
            _state.update {
                it.copy(
                    prepareProgress = null,
                    statusMessage = when {
                        url == null -> "Este video no se puede enviar a Google Cast"
                        cast == null -> "Google Cast no está disponible en este dispositivo"
                        else -> "Elige un dispositivo Google Cast"
                    }
                )
            }
            if (url != null && cast != null) withContext(Dispatchers.Main) {
                cast.sessionManager.currentCastSession?.takeIf { it.isConnected }?.let { loadPendingNativeCast(it) }
                onPrepared()
            }
        }
    }

    /** Loads the prepared video on the receiver of a started session (main thread). */
    private fun loadPendingNativeCast(session: CastSession) {
        val request = pendingNativeCast ?: return
        val client = session.remoteMediaClient ?: return
        pendingNativeCast = null
        val metadata = MediaMetadata(MediaMetadata.MEDIA_TYPE_MOVIE).apply {
            putString(MediaMetadata.KEY_TITLE, request.video.title)
            putString(MediaMetadata.KEY_SUBTITLE, request.video.author)
            if (request.video.thumbnailUrl.isNotBlank()) addImage(WebImage(Uri.parse(request.video.thumbnailUrl)))
        }
        val info = MediaInfo.Builder(request.url)
            .setContentUrl(request.url)
            .setStreamType(if (request.video.isLive) MediaInfo.STREAM_TYPE_LIVE else MediaInfo.STREAM_TYPE_BUFFERED)
            .setContentType("video/mp4")
            .setMetadata(metadata)
            .build()
        client.load(
            MediaLoadRequestData.Builder().setMediaInfo(info).setAutoplay(true)
                .setCurrentTime(request.startSeconds * 1000L).build()
        )
        val device = session.castDevice
        val name = device?.friendlyName ?: "Google Cast"
        _state.update {
            it.copy(
                connectedTv = SmartTvDevice(
                    id = device?.deviceId ?: name,
                    name = name,
                    manufacturer = "Google",
                    hostIp = device?.inetAddress?.hostAddress.orEmpty(),
                    castRouteId = device?.deviceId,
                    isGoogleCast = true
                ),
                activeCastVideo = request.video,
                isCastPlaying = true,
                statusMessage = "Reproduciendo en $name"
            )
        }
    }
}
