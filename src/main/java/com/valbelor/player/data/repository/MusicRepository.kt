/*
 * Supplies track lists for the player by merging a bundled catalog with searches against
 * Invidious, YouTube, Deezer and Audius, falling back from one source to the next. Every
 * Result-returning method reports success even when all sources fail, carrying an empty or catalog
 * list instead. Trending and genre lists run several Invidious searches at once on the IO
 * dispatcher, merge them with interleaveAndJitter, drop title-and-artist duplicates and reorder
 * them through prioritizeUnseen. Three atomic counters, seeded from the clock, advance on every
 * call so repeated requests pick different queries, pages and shuffles. Every returned track has
 * its favorite flag re-read from favoritesManager.
 */
package com.valbelor.player.data.repository

import com.valbelor.player.data.api.AudiusApiService
import com.valbelor.player.data.api.DeezerApiService
import com.valbelor.player.data.api.InvidiousApiService
import com.valbelor.player.data.api.RetrofitClient
import com.valbelor.player.data.api.YouTubeStreamResolver
import com.valbelor.player.data.model.Genre
import com.valbelor.player.data.model.TitoMusicCatalog
import com.valbelor.player.data.model.Track
import java.util.concurrent.atomic.AtomicInteger
import kotlin.random.Random
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Fuente de música unificada: catálogo central curado + Invidious/YouTube + Deezer + Audius.
 * Catálogo amplio con anti-repetición por sesión.
 */
class MusicRepository(
    internal val favoritesManager: MusicFavoritesReader,
    internal val invidiousApi: InvidiousApiService = RetrofitClient.invidiousApi,
    internal val deezerApi: DeezerApiService = RetrofitClient.deezerApi,
    internal val audiusApi: AudiusApiService = RetrofitClient.audiusApi,
    seedBias: Int = ((System.currentTimeMillis() / 1000L) % 997L).toInt()
) {

    /**
     * The default seedBias is the current epoch second modulo 997, so it lies in 0..996;
     * positiveMod keeps any caller-supplied bias, including a negative one, inside 0..9999.
     */
    private val initialSeed = positiveMod(seedBias, 10_000)

    /**
     * Each counter is read with getAndIncrement, so two concurrent calls never get the same
     * rotation value. The counters start from different derivations of the same bias so the three
     * rotations do not move in step; for seedBias 400 they start at 400, 1205 and 2811.
     */
    internal val trendingRotation = AtomicInteger(initialSeed)
    /**
     * Drives getTracksByGenre's choice of query text, result page and jitter seed.
     */
    internal val genreRotation = AtomicInteger(positiveMod(seedBias * 3 + 5, 10_000))
    /**
     * Seeds the deterministic shuffles in getRelatedTracks' genre fallback.
     */
    private val mixRotation = AtomicInteger(positiveMod(seedBias * 7 + 11, 10_000))

    // ── Anti-repetición suave (evita repetir lo mismo cada sesión) ──
    private val seenLock = Any()
    /**
     * Ids recently placed near the top of a trending result. The insertion order of LinkedHashSet
     * is what lets prioritizeUnseen evict the oldest ids first. Both sets are read and written
     * only inside synchronized(seenLock).
     */
    internal val recentlyShownTrendingIds = LinkedHashSet<String>()
    /**
     * Same role for genre results, with a larger memory limit, so genre browsing and the trending
     * feed track repeats separately.
     */
    internal val recentlyShownGenreIds = LinkedHashSet<String>()

    /**
     * Query specs rotated by getDynamicTrendingTracks. The positional arguments are query, sortBy,
     * date, maxPage and genreLabel; the label becomes the genre of every track the spec produces.
     */
    internal val dynamicTrendingPool = listOf(
        MusicQuerySpec("música nueva colombia estrenos", "views", "week", 2, "Tendencia"),
        MusicQuerySpec("reggaeton estrenos música", "views", "week", 2, "Urbano"),
        MusicQuerySpec("vallenato canciones éxitos", maxPage = 2, genreLabel = "Vallenato"),
        MusicQuerySpec("salsa colombiana canciones", maxPage = 2, genreLabel = "Salsa"),
        MusicQuerySpec("música popular colombiana estrenos", "views", "month", 2, "Música Popular"),
        MusicQuerySpec("pop latino música nueva", "views", "month", 2, "Pop Latino"),
        MusicQuerySpec("música urbana colombia hoy", "views", "week", 2, "Urbano Paisa"),
        MusicQuerySpec("cumbia colombiana canciones", maxPage = 2, genreLabel = "Cumbia"),
        MusicQuerySpec("champeta canciones nuevas", maxPage = 2, genreLabel = "Champeta"),
        MusicQuerySpec("música latina más escuchada hoy", "views", "week", 1, "Éxitos Hoy"),
        MusicQuerySpec("baladas pop románticas español", maxPage = 2, genreLabel = "Romántica"),
        MusicQuerySpec("tropipop música colombiana canciones", maxPage = 2, genreLabel = "Tropipop")
    )

    /**
     * Works offline from the catalog alone and is the fallback whenever dynamic trending fails or
     * comes back empty.
     */
    fun getTrendingTracks(): List<Track> {
        // distinctBy keeps the first occurrence, so a track listed in quickSelections keeps that
        // entry even if a later list has the same id.
        return (TitoMusicCatalog.quickSelections +
            TitoMusicCatalog.trendingForYouTracks +
            TitoMusicCatalog.dailyDiscoveries
            ).distinctBy { it.id }
            .map { track -> track.copy(isFavorite = favoritesManager.isFavorite(track.id)) }
    }

    /** URL de reproducción del vídeo servida por el proxy local de Invidious. */
    suspend fun resolveDirectStreamUrl(videoId: String): String? = withContext(Dispatchers.IO) {
        "https://media-proxy.example/latest_version?id=$videoId&itag=18&local=true"
    }

    /**
     * Never yields a failed Result: any exception returns the catalog list from getTrendingTracks
     * instead.
     */
    suspend fun getDynamicTrendingTracks(): Result<List<Track>> = withContext(Dispatchers.IO) {
        try {
            // Each call advances the rotation by one, so successive calls shift to different
            // specs.
            val rot = trendingRotation.getAndIncrement()
            // Stepping the offset by 5 per call moves the chosen specs across the pool. For rot 2
            // and a pool of 12, offset is 10, so s1 is entry 10, s2 is entry 13 mod 12 = 1 and the
            // s3 fallback is entry 17 mod 12 = 5.
            val offset = rot * 5
            val s1 = dynamicTrendingPool[positiveMod(offset, dynamicTrendingPool.size)]
            val s2 = dynamicTrendingPool[positiveMod(offset + 3, dynamicTrendingPool.size)]
            // When the user has searches or favorite artists, the third slot uses a personalized
            // query instead of a third pool entry.
            val s3 = pickPersonalizedMusicSpec(rot)
                ?: dynamicTrendingPool[positiveMod(offset + 7, dynamicTrendingPool.size)]

            // The six searches run concurrently, pages 1 and 2 of each spec. safeSearchMusic turns
            // timeouts and errors into empty lists, so one failed search does not cancel the
            // others.
            val buckets = coroutineScope {
                listOf(
                    async { safeSearchMusic(s1, 1, minDurSec = 85, maxDurSec = 510) },
                    async { safeSearchMusic(s1, 2, minDurSec = 75, maxDurSec = 540) },
                    async { safeSearchMusic(s2, 1, minDurSec = 85, maxDurSec = 510) },
                    async { safeSearchMusic(s2, 2, minDurSec = 85, maxDurSec = 510) },
                    async { safeSearchMusic(s3, 1, minDurSec = 80, maxDurSec = 600) },
                    async { safeSearchMusic(s3, 2, minDurSec = 75, maxDurSec = 600) }
                ).awaitAll()
            }
            // The dedupe key is lower-cased title plus artist, so the same song under two
            // different video ids keeps only its first copy from the interleaved order.
            val merged = interleaveAndJitter(buckets, rot)
                .distinctBy { "${it.title.lowercase()}_${it.artist.lowercase()}" }

            // Fewer than 8 tracks triggers one extra broad search. Its page alternates between 1
            // and 2 with the rotation's parity.
            val finalized = if (merged.size >= 8) {
                merged
            } else {
                val fallback = MusicQuerySpec("música latina éxitos canciones", genreLabel = "Tendencia")
                (merged + safeSearchMusic(fallback, page = rot % 2 + 1))
                    .distinctBy { "${it.title.lowercase()}_${it.artist.lowercase()}" }
            }

            // Audius is asked only when fewer than 4 tracks remain. A 7-second cap and a
            // non-success response both yield an empty addition. An exception thrown here goes to
            // the outer catch and falls back to the catalog.
            val withAudius = if (finalized.size < 4) {
                val audius = withTimeoutOrNull(7_000) {
                    val response = audiusApi.getTrendingTracks(genre = "latin", limit = 20)
                    if (response.isSuccessful) {
                        response.body()?.data.orEmpty().map { dto -> dto.toTrack("Tendencia") }
                    } else {
                        emptyList()
                    }
                }.orEmpty()
                (finalized + audius).distinctBy { "${it.title.lowercase()}_${it.artist.lowercase()}" }
            } else {
                finalized
            }

            // An empty merge skips prioritizeUnseen, so the catalog fallback neither reads nor
            // changes the seen set.
            val out = if (withAudius.isNotEmpty()) {
                // Keeps up to 140 trending ids and records the first 24 shown on each call.
                prioritizeUnseen(
                    withAudius,
                    recentlyShownTrendingIds,
                    maxRemembered = 140,
                    rememberTopCount = 24
                ).map { track -> track.copy(isFavorite = favoritesManager.isFavorite(track.id)) }
            } else {
                getTrendingTracks()
            }
            Result.success(out)
        } catch (e: Exception) {
            Result.success(getTrendingTracks())
        }
    }

    /** Respuesta instantánea desde catálogo local. */
    fun getInstantSameArtistTracks(track: Track): List<Track> {
        // A key shorter than three characters would match almost every artist through the two-way
        // substring test, so it returns nothing instead.
        val key = resolveArtistForMix(track).lowercase()
        if (key.length < 3) return emptyList()
        // Matching runs both ways: "feid" matches an artist "Feid & Friends", and an artist named
        // only "Feid" matches a longer key. The track itself is excluded by id.
        return getAllCuratedTracks()
            .filter { candidate ->
                candidate.id != track.id &&
                    (candidate.artist.lowercase().contains(key) ||
                        key.contains(candidate.artist.lowercase()))
            }
            .map { it.copy(isFavorite = favoritesManager.isFavorite(it.id)) }
    }

    /** Artista real para mezclas (evita "Los Diablitos - Topic" como intérprete). */
    fun resolveArtistForMix(track: Track): String {
        // Removes channel suffixes and cuts everything after "feat" or "con ". Because of "(?i)",
        // "Artista X con Y" becomes "Artista X".
        val raw = track.artist
            .replace(" - Topic", "", ignoreCase = true)
            .replace("VEVO", "", ignoreCase = true)
            .replace("Oficial", "", ignoreCase = true)
            .replace("Official", "", ignoreCase = true)
            .replace(Regex("(?i)feat.*$"), "")
            .replace(Regex("(?i)con .*$"), "")
            .trim()
        // Matching below uses lower-cased copies, while the original casing of raw is kept for the
        // value returned at the end.
        val rawLower = raw.lowercase()
        val titleLower = track.title.lowercase()

        // Maps spelling variants to one canonical name. These canonical names are the keys of
        // relatedArtistsMap, so a resolved name can find related artists only through this table.
        val known = listOf(
            "Yeison Jiménez" to listOf("yeison jimenez", "yeison jiménez"),
            "Silvestre Dangond" to listOf("silvestre dangond"),
            "Diomedes Díaz" to listOf("diomedes diaz", "diomedes díaz"),
            "Peter Manjarrés" to listOf("peter manjarres", "peter manjarrés", "piter manjarres"),
            "Poncho Zuleta" to listOf("poncho zuleta", "hermanos zuleta"),
            "Luis Alfonso" to listOf("luis alfonso"),
            "Binomio de Oro" to listOf("binomio de oro", "rafael orozco"),
            "Los Diablitos" to listOf("los diablitos", "omar geles"),
            "Martín Elías" to listOf("martin elias", "martín elías"),
            "Kaleth Morales" to listOf("kaleth morales"),
            "Patricia Teherán" to listOf("patricia teheran", "patricia teherán", "diosas del vallenato"),
            "Darío Gómez" to listOf("dario gomez", "darío gómez"),
            "Jessi Uribe" to listOf("jessi uribe"),
            "Pipe Bueno" to listOf("pipe bueno"),
            "Paola Jara" to listOf("paola jara"),
            "Luis Alberto Posada" to listOf("luis alberto posada"),
            "Charrito Negro" to listOf("charrito negro"),
            "Karol G" to listOf("karol g"),
            "Feid" to listOf("feid", "ferxxo"),
            "Ryan Castro" to listOf("ryan castro"),
            "Blessd" to listOf("blessd"),
            "Maluma" to listOf("maluma"),
            "J Balvin" to listOf("j balvin"),
            "Bad Bunny" to listOf("bad bunny"),
            "Grupo Niche" to listOf("grupo niche"),
            "Joe Arroyo" to listOf("joe arroyo"),
            "Carlos Vives" to listOf("carlos vives"),
            "Shakira" to listOf("shakira"),
            "Nelson Velásquez" to listOf("nelson velasquez", "nelson velásquez"),
            "Jean Carlos Centeno" to listOf("jean carlos centeno"),
            "Hebert Vargas" to listOf("hebert vargas")
        )

        // The first entry whose pattern appears in the artist wins, so list order decides ties
        // when an artist string names two known acts.
        for ((official, patterns) in known) {
            if (patterns.any { rawLower.contains(it) }) return official
        }

        // Substrings typical of channel or compilation names rather than performers. Matching is
        // by substring, so "tv" or "hd" inside a longer word also counts.
        val channelNoise = listOf(
            "music", "música", "musica", "codiscos", "fuentes",
            "sentir", "sonido", "sound", "melodic", "world",
            "hits", "mix", "records", "entertainment", "tv", "hd",
            "letras", "lyrics", "channel", "masked", "varios",
            "desconocido", "top "
        )
        // A blank artist after cleaning is treated like a channel, so the title becomes the only
        // source of a name.
        val looksLikeChannel = raw.isBlank() || channelNoise.any { rawLower.contains(it) }

        if (looksLikeChannel) {
            // Known artists are checked in the title first, in the same list order as above.
            for ((official, patterns) in known) {
                if (patterns.any { titleLower.contains(it) }) return official
            }
            // The regex cuts the title from words like "éxitos", "mix" or "letra" onward, then
            // keeps the part before the first separator. For "Grupo X - Grandes Éxitos" it cuts at
            // "Grandes Éxitos", and splitting on " - " leaves "Grupo X".
            val inferred = track.title
                .replace(Regex("(?i)\\b(grandes\\s+exitos|grandes\\s+éxitos|exitos|éxitos|mejores\\s+canciones|top\\s+\\d+|mix|enganchado|video\\s+oficial|audio\\s+oficial|letra).*"), "")
                .split(" - ", " | ", " • ", ",")
                .firstOrNull()
                ?.trim()
                .orEmpty()
            // Names outside 3..36 characters are rejected as likely leftovers of a full title, and
            // the code falls through to the cleaned artist.
            if (inferred.length in 3..36) return inferred
        }

        // For "Grupo X y Grupo Y" this keeps "Grupo X", so the mix centers on the first credited
        // performer.
        val short = raw.split(" y ", " & ", " con ", ",").firstOrNull()?.trim().orEmpty()
        if (short.isNotBlank()) return short
        // Reached only when the cleaned artist is blank, so the genre serves as the search term
        // for the mix.
        return track.genre
    }

    /** Consulta de búsqueda Invidious con su etiqueta de género. */
    internal data class MusicQuerySpec(
        val query: String,
        val sortBy: String? = null,
        val date: String? = null,
        val maxPage: Int = 2,
        val genreLabel: String = "Música"
    )

    /** Canciones del artista vía búsqueda en YouTube, filtradas por duración. */
    private suspend fun fetchYouTubeArtistTracks(
        artist: String,
        queryOverride: String? = null,
        maxResults: Int = 25
    ): List<Track> {
        /**
         * The default query appends "canciones" to the artist. getRelatedTracks passes an override
         * when it wants a greatest-hits or genre search.
         */
        val query = queryOverride ?: "$artist canciones"
        /**
         * Videos outside 75..600 seconds are dropped, which excludes clips and very long
         * compilations.
         */
        return YouTubeStreamResolver.searchVideos(query, maxResults)
            .filter { it.durationSeconds in 75..600 }
            .map { video ->
                val author = video.author.takeIf {
                    it.isNotBlank() && !it.contains("Topic", ignoreCase = true)
                } ?: artist
                // The "yt_" prefix keeps these ids apart from the catalog and Invidious ids in the
                // same lists.
                Track(
                    id = "yt_${video.videoId}",
                    title = video.title,
                    artist = author,
                    genre = "Música",
                    durationSeconds = video.durationSeconds,
                    artworkUrl = video.thumbnailUrl,
                    streamUrl = "https://media-proxy.example/latest_version?id=${video.videoId}&itag=140&local=true",
                    badgeLabel = "Hit Oficial"
                )
            }
    }

    /** Artistas relacionados para mezclas. */
    private val relatedArtistsMap = mapOf(
        "Silvestre Dangond" to listOf("Diomedes Díaz", "Martín Elías", "Peter Manjarrés", "Kaleth Morales", "Binomio de Oro", "Jorge Celedón"),
        "Yeison Jiménez" to listOf("Jessi Uribe", "Pipe Bueno", "Luis Alfonso", "Darío Gómez", "Luis Alberto Posada", "Paola Jara"),
        "Diomedes Díaz" to listOf("Silvestre Dangond", "Binomio de Oro", "Los Diablitos", "Kaleth Morales", "Martín Elías", "Poncho Zuleta"),
        "Peter Manjarrés" to listOf("Silvestre Dangond", "Diomedes Díaz", "Martín Elías", "Kaleth Morales", "Binomio de Oro"),
        "Poncho Zuleta" to listOf("Diomedes Díaz", "Silvestre Dangond", "Binomio de Oro", "Los Diablitos", "Beto Zabaleta"),
        "Luis Alfonso" to listOf("Yeison Jiménez", "Jessi Uribe", "Pipe Bueno", "Darío Gómez", "Luis Alberto Posada"),
        "Binomio de Oro" to listOf("Los Diablitos", "Los Inquietos", "Nelson Velásquez", "Jean Carlos Centeno", "Diomedes Díaz"),
        "Los Diablitos" to listOf("Binomio de Oro", "Los Inquietos", "Nelson Velásquez", "Jean Carlos Centeno", "Hebert Vargas"),
        "Martín Elías" to listOf("Diomedes Díaz", "Silvestre Dangond", "Kaleth Morales", "Peter Manjarrés"),
        "Kaleth Morales" to listOf("Silvestre Dangond", "Los Diablitos", "Martín Elías", "Binomio de Oro"),
        "Patricia Teherán" to listOf("Binomio de Oro", "Los Diablitos", "Los Inquietos", "Nelson Velásquez"),
        "Jessi Uribe" to listOf("Yeison Jiménez", "Pipe Bueno", "Luis Alfonso", "Paola Jara", "Darío Gómez"),
        "Pipe Bueno" to listOf("Yeison Jiménez", "Jessi Uribe", "Luis Alfonso", "Paola Jara", "Carin Leon"),
        "Darío Gómez" to listOf("Luis Alberto Posada", "Charrito Negro", "Yeison Jiménez", "Jessi Uribe"),
        "Luis Alberto Posada" to listOf("Darío Gómez", "Charrito Negro", "Yeison Jiménez", "Jessi Uribe"),
        "Paola Jara" to listOf("Jessi Uribe", "Arelys Henao", "Yeison Jiménez", "Francy"),
        "Karol G" to listOf("Feid", "Shakira", "Bad Bunny", "Maluma", "J Balvin"),
        "Feid" to listOf("Karol G", "Ryan Castro", "Blessd", "Bad Bunny", "J Balvin", "Maluma"),
        "Ryan Castro" to listOf("Blessd", "Feid", "J Balvin", "Maluma"),
        "Blessd" to listOf("Ryan Castro", "Feid", "Maluma", "J Balvin"),
        "Bad Bunny" to listOf("Feid", "Karol G", "Rauw Alejandro", "Mora", "J Balvin"),
        "Maluma" to listOf("J Balvin", "Feid", "Karol G", "Ryan Castro"),
        "J Balvin" to listOf("Maluma", "Feid", "Bad Bunny", "Karol G"),
        "Grupo Niche" to listOf("Joe Arroyo", "Guayacán Orquesta", "Gran Combo", "Frankie Ruiz", "Héctor Lavoe"),
        "Joe Arroyo" to listOf("Grupo Niche", "Guayacán Orquesta", "Fruko y sus Tesos")
    )

    /**
     * "Música Parecida":
     * 1) catálogo local y YouTube del artista 2) artistas relacionados (local + YouTube) 3) género / curados globales.
     */
    suspend fun getRelatedTracks(track: Track): List<Track> = withContext(Dispatchers.IO) {
        // Collects up to about 96 candidates from several stages. Duplicates are allowed here and
        // removed only at the end.
        val results = ArrayList<Track>(96)
        // One rotation value per call, so the same track gives a different genre shuffle on the
        // next request.
        val mixSeed = mixRotation.getAndIncrement()
        val mainArtist = resolveArtistForMix(track)
        val mainKey = mainArtist.lowercase()

        // Local same-artist tracks come first, so they survive the final dedupe and the 45-item
        // cap ahead of online results.
        results += getInstantSameArtistTracks(track)

        // runCatching turns any search failure into an empty list, so YouTube outages do not stop
        // the later stages.
        results += runCatching {
            val fromYoutube = fetchYouTubeArtistTracks(mainArtist, maxResults = 25)
            val matching = fromYoutube.filter {
                it.artist.lowercase().contains(mainKey) ||
                    mainKey.contains(it.artist.lowercase()) ||
                    it.title.lowercase().contains(mainKey)
            }
            // The artist-filtered list is used only when it has at least 8 tracks; otherwise all
            // search results are kept so the mix is not left nearly empty.
            if (matching.size >= 8) matching else fromYoutube
        }.getOrDefault(emptyList())

        // A greatest-hits search is added only while fewer than 18 candidates have been gathered.
        if (results.size < 18) {
            results += runCatching {
                fetchYouTubeArtistTracks(mainArtist, queryOverride = "$mainArtist grandes exitos", maxResults = 25)
            }.getOrDefault(emptyList())
        }

        // The lookup is an exact key match on the resolved name, so an artist that is not in the
        // known table gets no related-artist stage.
        val relativos = relatedArtistsMap[mainArtist].orEmpty().take(4)
        for (artistName in relativos) {
            val key = artistName.lowercase()
            // Up to 5 catalog tracks per related artist, matched with the same two-way substring
            // test.
            results += getAllCuratedTracks()
                .filter { it.artist.lowercase().contains(key) || key.contains(it.artist.lowercase()) }
                .take(5)

            // The YouTube call for a related artist is skipped once 30 candidates exist. If
            // nothing matches the artist's name, 4 raw results are kept instead.
            if (results.size < 30) {
                runCatching { fetchYouTubeArtistTracks(artistName, maxResults = 10) }
                    .getOrNull()
                    ?.let { related ->
                        results += related
                            .filter { it.artist.lowercase().contains(key) ||
                                key.contains(it.artist.lowercase()) ||
                                it.title.lowercase().contains(key) }
                            .ifEmpty { related.take(4) }
                    }
            }
        }

        // 3. Género compartido, con variante por rotación de mezcla
        if (results.size < 28) {
            // Fetched once here because the catalog list is rebuilt on every call to
            // getAllCuratedTracks.
            val allCurated = getAllCuratedTracks()
            // Random seeded with mixSeed gives the same order for the same seed, and the seed
            // changes on every call.
            val sameGenre = allCurated
                .filter { it.id != track.id && it.genre.equals(track.genre, ignoreCase = true) }
                .shuffled(Random(mixSeed.toLong()))
                .take(25)
            results += sameGenre
            // The generic names "Música" and "YouTube" and a blank genre skip the YouTube genre
            // search, since they do not describe a style.
            if (results.size < 25) {
                val ytGenre = if (!track.genre.equals("Música", true) &&
                    !track.genre.equals("YouTube", true) &&
                    track.genre.isNotBlank()) {
                    runCatching {
                        val q = "${track.genre} éxitos"
                        fetchYouTubeArtistTracks(q, queryOverride = "top ${track.genre} canciones", maxResults = 20)
                    }.getOrElse { emptyList() }
                } else emptyList()
                results += ytGenre
                // A final batch from the whole catalog, shuffled with a different seed (mixSeed +
                // 7) so it does not repeat the genre order above.
                results += allCurated.filter { it.id != track.id }.shuffled(Random(mixSeed.toLong() + 7)).take(25)
            }
        }

        // Tracks with the same title as the current one are dropped even when their id differs, so
        // other uploads of the same song are excluded.
        val currentTitle = track.title.lowercase().trim()
        // Dedupe keeps the earliest copy, which preserves the stage priority; the list is capped
        // at 45.
        results
            .filter { it.id != track.id && it.title.lowercase().trim() != currentTitle }
            .distinctBy { it.title.lowercase().trim() + "_" + it.artist.lowercase().trim() }
            .map { t -> t.copy(isFavorite = favoritesManager.isFavorite(t.id)) }
            .take(45)
    }

    /**
     * Tries four sources in order: rotated Invidious searches, Deezer, Audius, then the catalog.
     * Each stage is wrapped separately, so an exception moves on to the next stage instead of
     * ending the call.
     */
    suspend fun getTracksByGenre(genre: Genre): Result<List<Track>> = withContext(Dispatchers.IO) {
        try {
            val rot = genreRotation.getAndIncrement()
            // Colombian genres add Spanish, region-specific wording; the others mix English and
            // Spanish queries.
            val queries = if (genre.isColombian) {
                listOf(
                    "${genre.apiQuery} musica colombiana",
                    "${genre.apiQuery} canciones",
                    "lo mejor de ${genre.apiQuery}",
                    "${genre.apiQuery} éxitos"
                )
            } else {
                listOf(
                    "${genre.apiQuery} music hits",
                    "${genre.apiQuery} canciones",
                    "${genre.apiQuery} música nueva",
                    "top ${genre.apiQuery} songs"
                )
            }
            // The rotation picks the query text; the page flips once every full cycle of queries.
            // With 4 queries, rot 5 picks query 1 on page 2, while rots 0..3 use page 1, 4..7 page
            // 2 and 8..11 page 1 again.
            val q = queries[positiveMod(rot, queries.size)]
            // positiveMod keeps the page at 1 or 2 even when the counter has gone negative after
            // overflow.
            val page = positiveMod(rot / queries.size, 2) + 1
            val newQuery = "${genre.apiQuery} música nueva"

            // The rotated query runs alongside a newest-first search from the past month, so each
            // genre page mixes established and recent uploads.
            val buckets = coroutineScope {
                listOf(
                    async { safeSearchMusic(MusicQuerySpec(q, genreLabel = genre.name), page, minDurSec = 85, maxDurSec = 540) },
                    async {
                        safeSearchMusic(
                            MusicQuerySpec(
                                newQuery,
                                sortBy = "date",
                                date = "month",
                                maxPage = 1,
                                genreLabel = genre.name
                            ),
                            1,
                            minDurSec = 75,
                            maxDurSec = 600
                        )
                    }
                ).awaitAll()
            }
            val tracks = interleaveAndJitter(buckets, rot)
                .distinctBy { "${it.title.lowercase()}_${it.artist.lowercase()}" }

            // Fewer than 6 tracks triggers a fallback search with the wider 60..720-second
            // duration window.
            val safeOutput = if (tracks.size >= 6) {
                tracks
            } else {
                val fallbackSpec = MusicQuerySpec(
                    query = if (genre.isColombian) "${genre.apiQuery} musica colombiana" else "${genre.apiQuery} music hits",
                    genreLabel = genre.name
                )
                (tracks + safeSearchMusic(fallbackSpec, page = 1, minDurSec = 60, maxDurSec = 720))
                    .distinctBy { "${it.title.lowercase()}_${it.artist.lowercase()}" }
            }

            // An empty result skips the return and falls through to Deezer without touching the
            // seen set.
            if (safeOutput.isNotEmpty()) {
                // Remembers up to 240 genre ids, more than trending, and records the first 24
                // shown per call.
                val prioritized = prioritizeUnseen(
                    safeOutput,
                    recentlyShownGenreIds,
                    maxRemembered = 240,
                    rememberTopCount = 24
                )
                return@withContext Result.success(
                    prioritized.map { t -> t.copy(isFavorite = favoritesManager.isFavorite(t.id)) }
                )
            }
        } catch (_: Exception) { }

        try {
            // Deezer is reached only when the Invidious stage is empty or threw.
            val response = deezerApi.search(genre.apiQuery, limit = 25)
            if (response.isSuccessful) {
                val data = response.body()?.data
                if (!data.isNullOrEmpty()) {
                    return@withContext Result.success(data.map { dto ->
                        val t = dto.toTrack(genre.name)
                        t.copy(isFavorite = favoritesManager.isFavorite(t.id))
                    })
                }
            }
        } catch (_: Exception) { }

        try {
            // Audius trending filtered by the genre query, limited to 20.
            val response = audiusApi.getTrendingTracks(genre = genre.apiQuery, limit = 20)
            if (response.isSuccessful) {
                val data = response.body()?.data
                if (!data.isNullOrEmpty()) {
                    return@withContext Result.success(data.map { dto ->
                        val t = dto.toTrack(genre.name)
                        t.copy(isFavorite = favoritesManager.isFavorite(t.id))
                    })
                }
            }
        } catch (_: Exception) { }

        // The last resort never touches the network, so this method always returns some tracks.
        Result.success(getCuratedTracksForGenre(genre))
    }

    /** Más canciones de género en búsqueda / infinite scroll. */
    suspend fun getTracksByGenrePage(genre: Genre, page: Int): Result<List<Track>> =
        withContext(Dispatchers.IO) {
            // Each call is a single search with no rotation and no seen-id tracking, so the scroll
            // results come back in search order.
            try {
                val queries = if (genre.isColombian) listOf(
                    "${genre.apiQuery} musica colombiana",
                    "${genre.apiQuery} canciones",
                    "lo mejor de ${genre.apiQuery}",
                    "${genre.apiQuery} éxitos"
                ) else listOf(
                    "${genre.apiQuery} music hits",
                    "${genre.apiQuery} canciones",
                    "${genre.apiQuery} música nueva"
                )
                // The caller's page picks the query and the next result page. Page 4 with 3
                // queries uses query 1 and requests result page 5.
                val q = queries[positiveMod(page, queries.size)]
                val tracks = safeSearchMusic(
                    MusicQuerySpec(q, genreLabel = genre.name),
                    page + 1,
                    minDurSec = 80,
                    maxDurSec = 600
                )
                Result.success(tracks.map { t -> t.copy(isFavorite = favoritesManager.isFavorite(t.id)) })
            } catch (e: Exception) {
                // Errors return an empty success, which a scrolling caller can treat as the end of
                // the list.
                Result.success(emptyList())
            }
        }

    /** Más tendencias dinámicas (scroll infinito Inicio). */
    suspend fun getDynamicTrendingMore(page: Int): Result<List<Track>> =
        withContext(Dispatchers.IO) {
            // One fixed query; only the page changes, with page n requesting result page n + 1.
            try {
                val spec = MusicQuerySpec(
                    "música popular latina canciones éxitos",
                    maxPage = 1,
                    genreLabel = "Tendencia"
                )
                val tracks = safeSearchMusic(spec, page + 1, minDurSec = 75, maxDurSec = 540)
                Result.success(tracks.map { t -> t.copy(isFavorite = favoritesManager.isFavorite(t.id)) })
            } catch (e: Exception) {
                Result.success(emptyList())
            }
        }

    // ── Personalización ───────────────────────────

    private fun pickPersonalizedMusicSpec(rot: Int): MusicQuerySpec? {
        // Recent searches come first, then favorite artists. distinct removes a query that comes
        // from both lists.
        val pool = buildList {
            favoritesManager.getRecentSearchQueries().forEach { add("$it música") }
            favoritesManager.getFavoriteArtists().forEach { add("$it canciones") }
        }.distinct()
        // null tells getDynamicTrendingTracks to use a pool entry instead.
        if (pool.isEmpty()) return null
        // The shared trending rotation selects the entry, so the personalized query changes along
        // with s1 and s2.
        val q = pool[positiveMod(rot, pool.size)]
        return MusicQuerySpec(q, genreLabel = "Para ti")
    }

    /** Búsqueda Invidious con filtro de duración tipo álbum/single. */
    internal suspend fun safeSearchMusic(
        spec: MusicQuerySpec,
        page: Int = 1,
        minDurSec: Int = 75,
        maxDurSec: Int = 480
    ): List<Track> = withTimeoutOrNull(8_500) {
        // runCatching turns a thrown request into null, which becomes an empty list below; a
        // timeout past 8.5 seconds also yields an empty list.
        val response = runCatching {
            invidiousApi.search(
                query = spec.query,
                type = "video",
                sortBy = spec.sortBy,
                date = spec.date,
                page = page
            )
        }.getOrNull()

        // A null lengthSeconds counts as 0, so videos without a duration are dropped whenever
        // minDurSec is positive.
        response?.takeIf { it.isSuccessful }?.body()
            ?.filter { !it.videoId.isNullOrBlank() && (it.lengthSeconds ?: 0) in minDurSec..maxDurSec }
            ?.map { v ->
                val t = v.toTrack(spec.genreLabel)
                t.copy(isFavorite = favoritesManager.isFavorite(t.id))
            }
            ?: emptyList()
    } ?: emptyList()

    /** Ronda-robin con jitter para mezclar fuentes sin bloques por artista. */
    internal fun interleaveAndJitter(buckets: List<List<Track>>, seed: Int): List<Track> {
        // Empty buckets are dropped so they do not take part in the layers.
        val nonEmpty = buckets.filter { it.isNotEmpty() }
        if (nonEmpty.isEmpty()) return emptyList()
        // Mixing in System.nanoTime makes the shuffle differ between calls even with the same
        // seed.
        val rng = Random(seed * 31L + System.nanoTime())
        val maxLen = nonEmpty.maxOf { it.size }
        val out = ArrayList<Track>()
        // Takes the i-th track from every bucket as one layer and shuffles within the layer only.
        // For buckets [a1,a2], [b1], [c1,c2,c3], the layers are {a1,b1,c1}, {a2,c2} and {c3}, so
        // no bucket can fill a long run of the output.
        for (i in 0 until maxLen) {
            val layer = nonEmpty.mapNotNull { it.getOrNull(i) }.toMutableList()
            if (layer.size > 1) layer.shuffle(rng)
            out.addAll(layer)
        }
        return out
    }

    /**
     * Prioriza IDs no vistos recientemente (conservando el orden interno del ronda-robin).
     * Los ya vistos van al final; si hay 10 o más no vistos, solo se añaden 6 de ellos.
     */
    internal fun prioritizeUnseen(
        items: List<Track>,
        seenPool: LinkedHashSet<String>,
        maxRemembered: Int,
        rememberTopCount: Int
    ): List<Track> {
        // Returning early leaves the seen set untouched.
        if (items.isEmpty()) return emptyList()
        // Both seen sets share this one lock, so trending and genre calls from different
        // coroutines cannot modify either set concurrently.
        synchronized(seenLock) {
            // Both partitions keep the incoming order, so the interleaving survives inside each
            // group.
            val unseen = items.filter { it.id !in seenPool }
            val seen = items.filter { it.id in seenPool }
            // With 10 or more unseen tracks, only 6 seen ones are appended. With 15 unseen and 20
            // seen the output has 21 tracks; with 9 unseen all seen tracks stay.
            val out = if (unseen.size >= 10) {
                unseen + seen.take(6)
            } else {
                unseen + seen
            }
            // Only the top rememberTopCount ids are marked as shown. Re-adding an id that is
            // already present keeps its old position in the LinkedHashSet, so it is still evicted
            // according to when it was first added.
            out.take(rememberTopCount).forEach { seenPool.add(it.id) }
            // Evicts from the front, the oldest insertions, until the set is back within
            // maxRemembered.
            while (seenPool.size > maxRemembered) {
                val first = seenPool.firstOrNull() ?: break
                seenPool.remove(first)
            }
            return out
        }
    }

    /**
     * Returns a result in 0 until size even for negative values, for example -3 with size 12 gives
     * 9. A non-positive size returns 0 instead of dividing by zero.
     */
    internal fun positiveMod(value: Int, size: Int): Int {
        if (size <= 0) return 0
        return ((value % size) + size) % size
    }

    /**
     * Suggestions come only from the local catalog, so no network is used despite the IO context.
     */
    suspend fun getSearchSuggestions(query: String): List<String> = withContext(Dispatchers.IO) {
        // One-character queries would match most titles, so they return no suggestions.
        if (query.length < 2) {
            return@withContext emptyList()
        }
        val key = query.lowercase()
        // Titles and artists are pooled, matched by lower-cased substring and deduplicated,
        // keeping at most 10 in catalog order.
        TitoMusicCatalog.getAllCatalogTracks()
            .flatMap { listOf(it.title, it.artist) }
            .filter { it.lowercase().contains(key) }
            .distinct()
            .take(10)
    }

    suspend fun searchTracks(query: String): Result<List<Track>> = withContext(Dispatchers.IO) {
        try {
            // Only Invidious page 1 is searched, with durations limited to 75..540 seconds.
            val response = invidiousApi.search(query, type = "video", page = 1)
            if (response.isSuccessful) {
                val items = response.body().orEmpty()
                val tracks = items
                    .filter { !it.videoId.isNullOrBlank() && (it.lengthSeconds ?: 0) in 75..540 }
                    .map { dto ->
                        val t = dto.toTrack("Búsqueda")
                        t.copy(isFavorite = favoritesManager.isFavorite(t.id))
                    }
                // An empty filtered Invidious result falls through to Deezer. An exception from
                // the Invidious call goes straight to the catch, so Deezer is not tried in that
                // case.
                if (tracks.isNotEmpty()) {
                    return@withContext Result.success(tracks)
                }
            }

            val deezerResponse = deezerApi.search(query, limit = 25)
            if (deezerResponse.isSuccessful) {
                val data = deezerResponse.body()?.data
                if (!data.isNullOrEmpty()) {
                    return@withContext Result.success(data.map { dto ->
                        val t = dto.toTrack("Búsqueda")
                        t.copy(isFavorite = favoritesManager.isFavorite(t.id))
                    })
                }
            }

            // No match anywhere still gives a success with an empty list.
            Result.success(emptyList())
        } catch (e: Exception) {
            Result.success(emptyList())
        }
    }

    private fun getCuratedTracksForGenre(genre: Genre): List<Track> {
        // The genre comparison ignores case and uses genre.name, so it matches catalog genres only
        // when the names are spelled the same.
        val matches = getAllCuratedTracks()
            .filter { it.genre.equals(genre.name, ignoreCase = true) }
        if (matches.isNotEmpty()) {
            return matches.map { track -> track.copy(isFavorite = favoritesManager.isFavorite(track.id)) }
        }

        // With no catalog match, returns two fixed tracks whose ids are built from genre.id, so
        // they stay the same across calls and their favorite state persists.
        return listOf(
            Track(
                id = "curated_${genre.id}_1",
                title = "Ecos de ${genre.name}",
                artist = "Maestros del Ritmo",
                genre = genre.name,
                durationSeconds = 214,
                artworkUrl = "https://images.unsplash.com/photo-1511671782779-c97d3d27a1d4?w=600",
                streamUrl = "https://www.soundhelix.com/examples/mp3/SoundHelix-Song-1.mp3",
                isFavorite = favoritesManager.isFavorite("curated_${genre.id}_1")
            ),
            Track(
                id = "curated_${genre.id}_2",
                title = "Sonido y Tradición",
                artist = "Ensamble Musical",
                genre = genre.name,
                durationSeconds = 185,
                artworkUrl = "https://images.unsplash.com/photo-1470225620780-dba8ba36b745?w=600",
                streamUrl = "https://www.soundhelix.com/examples/mp3/SoundHelix-Song-2.mp3",
                isFavorite = favoritesManager.isFavorite("curated_${genre.id}_2")
            )
        )
    }

    /**
     * Rebuilt on every call. distinctBy keeps the first occurrence, so a catalog track wins over a
     * local entry with the same id.
     */
    internal fun getAllCuratedTracks(): List<Track> {
        return (TitoMusicCatalog.getAllCatalogTracks() + listOf(

            // Trending / Novedades dinámicos base
            Track("trend_diablitos_1", "Los Caminos De La Vida", "Los Diablitos", "Vallenato", 270, "https://img.youtube.com/vi/JS69DZ--SYM/hqdefault.jpg", "https://media-proxy.example/latest_version?id=JS69DZ--SYM&itag=140&local=true"),
            Track("trend_yeison_1", "Aventurero", "Yeison Jiménez", "Música Popular", 205, "https://img.youtube.com/vi/mxGwsZGEXuM/hqdefault.jpg", "https://media-proxy.example/latest_version?id=mxGwsZGEXuM&itag=140&local=true"),
            Track("yeison_guaro_1", "Guaro Remix", "Yeison Jiménez & Varios Artistas", "Música Popular", 230, "https://img.youtube.com/vi/l2ABZsKHl2Y/hqdefault.jpg", "https://media-proxy.example/latest_version?id=l2ABZsKHl2Y&itag=140&local=true"),
            Track("yeison_tenias_1", "Tenías Razón", "Yeison Jiménez", "Música Popular", 198, "https://img.youtube.com/vi/rTFBfliaK2E/hqdefault.jpg", "https://media-proxy.example/latest_version?id=rTFBfliaK2E&itag=140&local=true"),
            Track("yeison_bendecida_1", "Bendecida", "Yeison Jiménez", "Música Popular", 198, "https://img.youtube.com/vi/jGzVu0G4USo/hqdefault.jpg", "https://media-proxy.example/latest_version?id=jGzVu0G4USo&itag=140&local=true"),
            Track("yeison_mlp_1", "MLP", "Yeison Jiménez", "Música Popular", 175, "https://img.youtube.com/vi/AlkYThEvpfA/hqdefault.jpg", "https://media-proxy.example/latest_version?id=AlkYThEvpfA&itag=140&local=true"),

            // Recomendaciones colombianas
            Track("col_val_1", "Sin Medir Distancias", "Diomedes Díaz", "Vallenato", 296, "https://img.youtube.com/vi/lAITJiV8xbQ/hqdefault.jpg", "https://media-proxy.example/latest_version?id=lAITJiV8xbQ&itag=140&local=true"),
            Track("col_val_2", "Cali Pachanguero", "Grupo Niche", "Salsa Colombiana & Caleña", 291, "https://img.youtube.com/vi/7KxkMLAZlzw/hqdefault.jpg", "https://media-proxy.example/latest_version?id=7KxkMLAZlzw&itag=140&local=true"),
            Track("col_val_3", "La Cucharita", "Jorge Velosa y Los Carrangueros", "Carranga & Andina", 222, "https://img.youtube.com/vi/aId1h7DMABg/hqdefault.jpg", "https://media-proxy.example/latest_version?id=aId1h7DMABg&itag=140&local=true"),
            Track("col_val_4", "La Rebelión", "Joe Arroyo", "Salsa Colombiana & Caleña", 285, "https://img.youtube.com/vi/oWBf9hfW_4Y/hqdefault.jpg", "https://media-proxy.example/latest_version?id=oWBf9hfW_4Y&itag=140&local=true"),
            Track("col_val_5", "Las Locuras Mías", "Silvestre Dangond", "Vallenato", 225, "https://img.youtube.com/vi/LqKscPDW8Y0/hqdefault.jpg", "https://media-proxy.example/latest_version?id=LqKscPDW8Y0&itag=140&local=true"),
            Track("col_val_6", "La Bicicleta", "Carlos Vives & Shakira", "Pop & Tropipop", 238, "https://img.youtube.com/vi/-UV0QGLmYys/hqdefault.jpg", "https://media-proxy.example/latest_version?id=-UV0QGLmYys&itag=140&local=true"),
            Track("col_val_7", "Si Antes Te Hubiera Conocido", "Karol G", "Reggaetón & Urbano Paisa", 227, "https://img.youtube.com/vi/qT7t3yAxQiM/hqdefault.jpg", "https://media-proxy.example/latest_version?id=qT7t3yAxQiM&itag=140&local=true")
        )).distinctBy { it.id }
    }
}
