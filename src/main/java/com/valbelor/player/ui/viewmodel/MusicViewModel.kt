/*
 * Holds the state for the music screens as StateFlows and passes user actions to the app-wide
 * managers taken from MusicApplication.instance: playback controller, favorites, downloads,
 * playlists, taste data, cast and network. Home feeds start from TitoMusicCatalog data. Repository
 * results fetched in viewModelScope later replace or extend them, and each loader keeps its own
 * Job or page counter so a newer request cancels or outdates an older one. The auto-mix part
 * watches playerState and hands each new current track to RelatedTracksCollector, which extends
 * or reloads the upcoming queue. Every track sent to playback first passes through
 * prepareStreamTrack, and most library edits end with triggerDebouncedSync.
 */
package com.valbelor.player.ui.viewmodel

import android.util.Log

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import com.valbelor.player.MusicApplication
import com.valbelor.player.cast.CastVideoItem
import com.valbelor.player.cast.toCastVideoItem
import com.valbelor.player.cast.SmartTvCastManager
import com.valbelor.player.cast.SmartTvDevice
import com.valbelor.player.data.model.AlbumItem
import com.valbelor.player.data.model.CommunityPlaylist
import com.valbelor.player.data.model.Genre
import com.valbelor.player.data.model.GenreCatalog
import com.valbelor.player.data.model.Playlist
import com.valbelor.player.data.model.QuickAccessItem
import com.valbelor.player.data.model.TitoMusicCatalog
import com.valbelor.player.data.model.Track
import com.valbelor.player.data.repository.MusicRepository
import com.valbelor.player.data.repository.dynamicTrendingMoreFetch
import com.valbelor.player.data.repository.fetchSearchSuggestions
import com.valbelor.player.data.repository.getTracksByGenrePage
import com.valbelor.player.data.repository.runSearchTracks

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

/**
 * MusicApplication.instance must already be set when this is constructed, because every field
 * below reads a manager from it during construction.
 */
class MusicViewModel : ViewModel() {
    internal val app = MusicApplication.instance
    private val favoritesManager = app.favoritesManager
    private val controllerManager = app.musicControllerManager
    private val downloadManager = app.downloadManager
    private val networkMonitor = app.networkMonitor
    private val playlistManager = app.playlistManager
    internal val userTasteManager = app.userTasteManager
    /**
     * The repository is built per view model and shares favoritesManager with the rest of this
     * class.
     */
    internal val repository = MusicRepository(favoritesManager)

    val playerState = controllerManager.playerState

    /**
     * castState on the next line reads castManager during construction, so the lazy value is
     * resolved as soon as the view model is built.
     */
    val castManager: SmartTvCastManager by lazy { app.castManager }
    val castState = castManager.state
    private val _isCastSheetVisible = MutableStateFlow(false)
    val isCastSheetVisible = _isCastSheetVisible.asStateFlow()

    val isOnline = networkMonitor.isOnline

    val downloadedTracks   = downloadManager.downloadedTracks
    val downloadProgress   = downloadManager.downloadProgress
    val playlists          = playlistManager.playlists

    /**
     * Seeded synchronously from the repository so the home screen has content at once;
     * refreshTrendingTracks replaces it after the init delay and loadMoreTrendingTracks appends to
     * it.
     */
    internal val _trendingTracks = MutableStateFlow(repository.getTrendingTracks())
    val trendingTracks: StateFlow<List<Track>> = _trendingTracks.asStateFlow()

    val moodChips: List<String> = TitoMusicCatalog.moodChips
    internal val _selectedMoodChip = MutableStateFlow<String?>(null)
    val selectedMoodChip: StateFlow<String?> = _selectedMoodChip.asStateFlow()

    /**
     * Computed without arguments at start. refreshTrendingTracks and toggleFavorite later
     * recompute it from the trending tracks, and selectMoodChip overwrites it with mood results.
     */
    internal val _quickAccess = MutableStateFlow(userTasteManager.getPersonalizedQuickAccess())
    val quickAccess: StateFlow<List<QuickAccessItem>> = _quickAccess.asStateFlow()

    internal val _quickSelections = MutableStateFlow(userTasteManager.getPersonalizedQuickSelections())
    val quickSelections: StateFlow<List<Track>> = _quickSelections.asStateFlow()

    internal val _dailyDiscoveries = MutableStateFlow(TitoMusicCatalog.dailyDiscoveries)
    val dailyDiscoveries: StateFlow<List<Track>> = _dailyDiscoveries.asStateFlow()

    private val _forgottenFavorites = MutableStateFlow(TitoMusicCatalog.forgottenFavorites)
    val forgottenFavorites: StateFlow<List<Track>> = _forgottenFavorites.asStateFlow()

    /**
     * Indexing [0] requires TitoMusicCatalog.communityPlaylists to be non-empty; otherwise
     * construction throws.
     */
    private val _featuredCommunityPlaylist = MutableStateFlow(TitoMusicCatalog.communityPlaylists[0])
    val featuredCommunityPlaylist: StateFlow<CommunityPlaylist> = _featuredCommunityPlaylist.asStateFlow()

    private val _communityPlaylists = MutableStateFlow(TitoMusicCatalog.communityPlaylists)
    val communityPlaylists: StateFlow<List<CommunityPlaylist>> = _communityPlaylists.asStateFlow()

    internal val _trendingForYou = MutableStateFlow(TitoMusicCatalog.trendingForYouTracks)
    val trendingForYou: StateFlow<List<Track>> = _trendingForYou.asStateFlow()

    private val _albumsForYou = MutableStateFlow(TitoMusicCatalog.albumsForYou)
    val albumsForYou: StateFlow<List<AlbumItem>> = _albumsForYou.asStateFlow()

    /**
     * A fixed list of four notifications. Each attached track is read null-tolerantly
     * (firstOrNull, lastOrNull, getOrNull(1)), so a catalog list that is too short leaves that
     * notification with a null track instead of throwing.
     */
    private val _notifications = MutableStateFlow(
        listOf(
            MusicNotification(
                "notif_1",
                "Nuevo Lanzamiento de Feid & Beéle",
                "Escucha ahora su nuevo tema 'Besándote'",
                "Hace 2 horas",
                TitoMusicCatalog.trendingForYouTracks.firstOrNull()
            ),
            MusicNotification(
                "notif_2",
                "Tendencia Número 1 en Colombia",
                "Yeison Jiménez - Aventurero supera millones de vistas",
                "Hace 5 horas",
                TitoMusicCatalog.quickAccessList.lastOrNull()?.track
            ),
            MusicNotification(
                "notif_3",
                "Nueva Playlist de la Comunidad",
                "Puros clásicos del reggaeton disponible con 49 canciones",
                "Ayer",
                TitoMusicCatalog.communityPlaylists.firstOrNull()?.tracks?.firstOrNull()
            ),
            MusicNotification(
                "notif_4",
                "Clásicos Inolvidables del Vallenato",
                "Disfruta 'Sin Medir Distancias' y 'No Pude Olvidarte' en alta fidelidad",
                "Hace 2 días",
                TitoMusicCatalog.quickAccessList.getOrNull(1)?.track
            )
        )
    )
    val notifications: StateFlow<List<MusicNotification>> = _notifications.asStateFlow()

    /**
     * Starts at 4 to match the four notifications above. It is never recomputed from
     * _notifications; only markNotificationsAsRead changes it, setting it to 0.
     */
    private val _unreadNotificationCount = MutableStateFlow(4)
    val unreadNotificationCount: StateFlow<Int> = _unreadNotificationCount.asStateFlow()

    fun markNotificationsAsRead() {
        _unreadNotificationCount.value = 0
    }

    private var lastTrendingRefreshMs = 0L
    private var lastGenreRefreshMs = 0L
    /**
     * first() throws if GenreCatalog.allGenres is empty. The first genre is also the one loaded
     * silently by init.
     */
    internal val _selectedGenre = MutableStateFlow(GenreCatalog.allGenres.first())
    val selectedGenre: StateFlow<Genre> = _selectedGenre.asStateFlow()

    /**
     * Shows the first 15 catalog tracks until the first loadTracksForGenre call replaces or
     * extends them.
     */
    private val _genreTracks = MutableStateFlow<List<Track>>(TitoMusicCatalog.getAllCatalogTracks().take(15))
    val genreTracks: StateFlow<List<Track>> = _genreTracks.asStateFlow()

    private val _isLoadingGenreTracks = MutableStateFlow(false)
    val isLoadingGenreTracks: StateFlow<Boolean> = _isLoadingGenreTracks.asStateFlow()

    private val _isLoadingMoreGenre = MutableStateFlow(false)
    val isLoadingMoreGenre: StateFlow<Boolean> = _isLoadingMoreGenre.asStateFlow()

    private val _isLoadingMoreTrending = MutableStateFlow(false)
    val isLoadingMoreTrending: StateFlow<Boolean> = _isLoadingMoreTrending.asStateFlow()

    internal val _isRefreshingHome = MutableStateFlow(false)
    val isRefreshingHome: StateFlow<Boolean> = _isRefreshingHome.asStateFlow()

    /**
     * Each loader keeps its latest coroutine here so that starting a new one can cancel the old
     * one before it writes stale results.
     */
    private var trendingLoadJob: Job? = null
    private var genreLoadJob: Job? = null
    private var searchJob: Job? = null
    private var suggestionJob: Job? = null

    /**
     * Both counters start at 1 and are reset to 1 by each fresh load. The load-more calls request
     * page + 1 and only advance the counter after a successful response.
     */
    private var genrePage = 1
    private var trendingPage = 1
    /**
     * Lets the player-state collector treat its first emission, a restored session, differently
     * from later track changes.
     */
    private var hasSeenInitialResume = false

    val recentSearches                               = favoritesManager.recentSearches
    private val _searchSuggestions                   = MutableStateFlow<List<String>>(emptyList())
    val searchSuggestions: StateFlow<List<String>>   = _searchSuggestions.asStateFlow()
    val favoriteTracks                               = favoritesManager.favoriteTracks

    private val _isFullPlayerVisible                 = MutableStateFlow(false)
    val isFullPlayerVisible: StateFlow<Boolean>      = _isFullPlayerVisible.asStateFlow()
    private val _isQueueVisible                      = MutableStateFlow(false)
    /** Whether the full player shows its queue; set by setQueueVisible. */
    val isQueueVisible: StateFlow<Boolean>           = _isQueueVisible.asStateFlow()

    // ── INICIO AUTO-MIX : estado ────────────────────────────────────────────
    internal val _relatedTracks   = MutableStateFlow<List<Track>>(emptyList())
    /**
     * Tracks that follow the current one in the mix. The UI shows them, and skipNext and
     * playFromMix use them when the player queue runs out.
     */
    val relatedTracks: StateFlow<List<Track>> = _relatedTracks.asStateFlow()

    /**
     * The track that started the current mix, set by playTrack; playFromMix rebuilds a queue from
     * it plus relatedTracks.
     */
    internal val _mixSeedTrack    = MutableStateFlow<Track?>(null)
    val mixSeedTrack: StateFlow<Track?> = _mixSeedTrack.asStateFlow()
    internal val _mixArtistName   = MutableStateFlow("")
    val mixArtistName: StateFlow<String> = _mixArtistName.asStateFlow()
    internal val _isLoadingRelated= MutableStateFlow(false)
    val isLoadingRelated: StateFlow<Boolean> = _isLoadingRelated.asStateFlow()

    private var relatedJob: Job? = null

    /**
     * Id of the track whose related list was last requested. The collector compares against it to
     * skip repeated emissions for the same track. playTrack and playFromMix set it before starting
     * playback, so the collector does not load again for a track they already handled.
     */
    internal var lastLoadedRelatedTrackId: String? = null

    var activeVideoIsPlaying: (() -> Boolean)? = null
    var activeVideoTogglePlayPause: (() -> Unit)? = null

    /**
     * Ids already in the active mix; appendMoreRelatedTracks filters new results against them to
     * avoid duplicates in the queue.
     */
    internal var activeMixTrackIds: Set<String> = emptySet()
    /**
     * True by default. playTrack sets it per call, and loadRelatedTracks only rewrites the queue
     * while it is true, so a playlist played as-is is never rewritten.
     */
    internal var isArtistMixMode: Boolean = true

    init {
        // Waits 1200 ms before the first network refresh. The genre load runs with silent = true
        // so no loading indicator appears for it.
        viewModelScope.launch {
            delay(1200)
            refreshTrendingTracks()
            loadTracksForGenre(_selectedGenre.value, true)
        }

        // Runs for the view model's lifetime and reacts to every playerState emission, including
        // position-only updates, which the collector's id check filters out.
        viewModelScope.launch {
            val relatedTracksCollector = RelatedTracksCollector(this@MusicViewModel)
            playerState
                .collect { state ->
                    // The first emission is a session restored by the controller. No fetch is
                    // made; its id and queue are recorded so the restored queue counts as the mix.
                    // Example: a restored queue [a, b, c] gives {a, b, c}, while an empty queue
                    // with current track a gives {a}.
                    if (!hasSeenInitialResume) {
                        hasSeenInitialResume = true
                        val restored = state.currentTrack
                        if (restored != null) {
                            lastLoadedRelatedTrackId = restored.id
                            activeMixTrackIds = state.currentPlaylist.map { it.id }.toSet().ifEmpty { setOf(restored.id) }
                        }
                        return@collect
                    }

                    // Acts only when a non-null track with a new id appears. Example: ten
                    // emissions while track a plays trigger nothing; switching to b acts once.
                    relatedTracksCollector.emit(state)
                }
        }
    }

    fun onAppResumed() {}

    // Cast: abre la hoja de dispositivos y busca televisores.
    fun openCastSheet() {
        // The sheet is shown first, then a scan for TVs is started through castManager.
        _isCastSheetVisible.value = true
        castManager.scanForSmartTvs()
    }

    fun dismissCastSheet() {
        _isCastSheetVisible.value = false
    }

    // Cast: el video remoto siempre es la misma canción que suena ahora.
    fun currentCastTarget(): CastVideoItem? = playerState.value.currentTrack?.toCastVideoItem()

    /**
     * Does nothing when no track is playing. The position is truncated to whole seconds, for
     * example 65_999 ms becomes 65. The lambda given to castVideo pauses local audio; castManager
     * decides when it runs.
     */
    fun selectTv(device: SmartTvDevice) {
        val video = currentCastTarget() ?: return
        val positionSeconds = (playerState.value.positionMs / 1000).toInt()
        castManager.castVideo(device, video, positionSeconds) {
            pauseAudio()
        }
    }

    fun stopCasting() = castManager.stopCasting()

    fun toggleRemoteCastPlayPause() = castManager.sendRemotePlayPause()

    /**
     * Passes the current target, which may be null when nothing is playing; castManager handles
     * the null case.
     */
    fun toggleWebCast() {
        castManager.toggleWebCast(currentCastTarget())
    }

    /**
     * Returns early when nothing is playing. Otherwise the position is converted to seconds the
     * same way as in selectTv.
     */
    fun prepareForNativeGoogleCast() {
        val target = currentCastTarget() ?: return
        val positionSeconds = (playerState.value.positionMs / 1000).toInt()
        castManager.prepareCurrentVideoForNativeCastSelection(target, positionSeconds) {
        }
    }

    fun clearCastStatusMessage() = castManager.clearStatusMessage()

    fun scanTvs() = castManager.scanForSmartTvs()

    // ── INICIO AUTO-MIX : API pública ──────────────────────────────────────

    /** Carga más canciones relacionadas y las añade al final de la cola. */
    internal fun appendMoreRelatedTracks(seedTrack: Track) {
        // Skips the call while any related load is running, including one started by
        // loadRelatedTracks, since both use the same flag.
        if (_isLoadingRelated.value) return
        viewModelScope.launch {
            _isLoadingRelated.value = true
            try {
                val moreTracks = repository.getRelatedTracks(seedTrack)
                    .map { prepareStreamTrack(it) }
                // Filters against both the mix ids and the controller's actual queue. Example: mix
                // {a, b}, queue [a, b, c] and fetched [b, c, d] leave only d.
                val knownIds = activeMixTrackIds + playerState.value.currentPlaylist.map { it.id }
                val newTracks = moreTracks.filter { it.id !in knownIds }

                // Leaving here still runs the finally block, so the loading flag is cleared.
                if (newTracks.isEmpty()) return@launch

                controllerManager.appendUpcomingQueue(newTracks)
                activeMixTrackIds = activeMixTrackIds + newTracks.map { it.id }
                // distinctBy keeps the first occurrence, so existing related tracks keep their
                // order and new ones go after them.
                _relatedTracks.update { (it + newTracks).distinctBy { track -> track.id } }
            } catch (e: Exception) {
                Log.e("MusicViewModel", "Error in appendMoreRelatedTracks: ${e.message}", e)
            } finally {
                _isLoadingRelated.value = false
            }
        }
    }

    /**
     * Carga canciones relacionadas con [track] y, en modo mix de artista,
     * reemplaza la cola siguiente si [track] sigue sonando.
     */
    fun loadRelatedTracks(track: Track) {
        // Cancels any earlier related fetch so results for a previous track cannot arrive after
        // this one.
        relatedJob?.cancel()
        relatedJob = viewModelScope.launch {
            _isLoadingRelated.value = true
            try {
                val related = repository.getRelatedTracks(track)
                    .map { prepareStreamTrack(it) }
                _relatedTracks.value = related
                // The mix ids are replaced by the seed plus the fetched tracks even when the queue
                // is not rewritten below.
                activeMixTrackIds = (listOf(track.id) + related.map { it.id }).toSet()
                // The queue is rewritten only if this track is still the one playing. A late
                // result for a track the user has already left does not replace the queue of the
                // new track.
                if (isArtistMixMode && playerState.value.currentTrack?.id == track.id) {
                    controllerManager.replaceUpcomingQueue(track.id, related)
                }
            } catch (e: Exception) {
                Log.e("MusicViewModel", "Error in loadRelatedTracks: ${e.message}", e)
            } finally {
                _isLoadingRelated.value = false
            }
        }
    }

    /** Cambia el género seleccionado (carga canciones del catálogo local y del repositorio). */
    fun selectGenre(genre: Genre) {
        // The genre is stored before loading, so loadMoreGenreTracks can detect responses for a
        // genre that is no longer selected.
        _selectedGenre.value = genre
        loadTracksForGenre(genre)
    }

    /**
     * Only a pull refresh turns the indicator on, but the finally block always turns it off, also
     * when a pull refresh fails.
     */
    fun refreshHome(isPullRefresh: Boolean = false, silent: Boolean = false) {
        viewModelScope.launch {
            if (isPullRefresh) _isRefreshingHome.value = true
            try {
                // A pull refresh syncs with the cloud first (RefreshHomeContent.kt).
                refreshHomeContent(isPullRefresh)
            } finally {
                _isRefreshingHome.value = false
            }
        }
    }

    private fun refreshTrendingTracks(forceUpdateFeeds: Boolean = false) {
        // Cancels the running fetch and resets the page counter so that load-more continues from
        // page 2 of the fresh list.
        trendingLoadJob?.cancel()
        trendingPage = 1
        trendingLoadJob = viewModelScope.launch {
            val result = repository.getDynamicTrendingTracks()
            // A failure or an empty list keeps the previous trending tracks and feeds unchanged.
            if (result.isSuccess) {
                val tracks = result.getOrThrow()
                if (tracks.isNotEmpty()) {
                    _trendingTracks.value = tracks
                    // Feeds are rebuilt only when forced or when there are no favorites and no
                    // play history. Example with 12 tracks: trendingForYou gets indices 4–7 and
                    // dailyDiscoveries 8–10. With 6 tracks they get 4–5 and nothing.
                    val hasNoHistory = favoritesManager.favoriteTracks.value.isEmpty() && userTasteManager.recentlyPlayed.value.isEmpty()
                    if (forceUpdateFeeds || hasNoHistory) {
                        // Rebuild the home feeds from the trending tracks
                        _quickSelections.value = userTasteManager.getPersonalizedQuickSelections(tracks)
                        _quickAccess.value = userTasteManager.getPersonalizedQuickAccess(tracks)
                        _trendingForYou.value = tracks.drop(4).take(4)
                        _dailyDiscoveries.value = tracks.drop(8).take(3)
                    }
                    lastTrendingRefreshMs = System.currentTimeMillis()
                }
            }
        }
    }

    fun loadMoreTrendingTracks() {
        // The flag prevents overlapping load-more calls. There is no job for this work, so
        // refreshTrendingTracks does not cancel it.
        if (_isLoadingMoreTrending.value) return
        val nextPage = trendingPage + 1
        viewModelScope.launch {
            _isLoadingMoreTrending.value = true
            val result = repository.dynamicTrendingMoreFetch(nextPage)
            if (result.isSuccess) {
                val newTracks = result.getOrThrow()
                // The page counter advances on any successful response, even an empty one, so the
                // next call asks for the page after it.
                trendingPage = nextPage
                if (newTracks.isNotEmpty()) {
                    // Removes duplicates by lowercase title and artist first, then by id; the
                    // first occurrence wins, so existing tracks keep their positions. Example:
                    // "Song"/"Artist" already present and "song"/"ARTIST" fetched keeps only the
                    // first.
                    _trendingTracks.value = (_trendingTracks.value + newTracks)
                        .distinctBy { "${it.title.lowercase()}_${it.artist.lowercase()}" }
                        .distinctBy { it.id }
                }
            }
            _isLoadingMoreTrending.value = false
        }
    }

    internal fun loadTracksForGenre(genre: Genre, silent: Boolean = false) {
        // Cancels the previous genre fetch and restarts paging at page 1 for the new genre.
        genreLoadJob?.cancel()
        genrePage = 1

        // Instant local fallback from the catalog
        val initialTracks = TitoMusicCatalog.getAllCatalogTracks().filter {
            it.genre.contains(genre.name, ignoreCase = true) ||
            genre.name.contains(it.genre, ignoreCase = true)
        }
        // When no catalog track matches, the list shown before stays in place until the network
        // result arrives.
        if (initialTracks.isNotEmpty()) {
            _genreTracks.value = initialTracks
        }

        genreLoadJob = viewModelScope.launch {
            // Only show the loading state when there is nothing to display
            if (_genreTracks.value.isEmpty() && !silent) {
                _isLoadingGenreTracks.value = true
            }
            val result = repository.getTracksByGenre(genre)
            if (result.isSuccess) {
                val tracks = result.getOrThrow()
                if (tracks.isNotEmpty()) {
                    val current = _genreTracks.value
                    // Catalog or earlier tracks stay first and fetched tracks are added after
                    // them, with duplicates by id dropped.
                    if (current.isNotEmpty()) {
                        // Keep the current tracks and append the new ones
                        val merged = (current + tracks)
                            .distinctBy { it.id }
                        _genreTracks.value = merged
                    } else {
                        _genreTracks.value = tracks
                    }
                }
                // The timestamp is set after any successful response, even an empty one.
                lastGenreRefreshMs = System.currentTimeMillis()
            }
            _isLoadingGenreTracks.value = false
        }
    }

    /** Carga la siguiente página de canciones del género seleccionado. */
    fun loadMoreGenreTracks() {
        // Paging is refused while the first page for a genre or another page is still loading.
        if (_isLoadingGenreTracks.value || _isLoadingMoreGenre.value) return
        val genre = _selectedGenre.value
        val nextPage = genrePage + 1
        viewModelScope.launch {
            _isLoadingMoreGenre.value = true
            val result = repository.getTracksByGenrePage(nextPage, genre)
            if (result.isSuccess) {
                val newTracks = result.getOrThrow()
                // Ignore late responses if user switched genre while fetching
                if (_selectedGenre.value.id != genre.id) {
                    _isLoadingMoreGenre.value = false
                    return@launch
                }
                genrePage = nextPage
                val baseTracks = _genreTracks.value
                val merged = (baseTracks + newTracks)
                    .distinctBy { "${it.title.lowercase()}_${it.artist.lowercase()}" }
                    .distinctBy { it.id }

                // Growth of the list means the page brought something new. If it brought only
                // duplicates, exactly one more page is tried. Example: page 3 yields only known
                // tracks, so page 4 is fetched and genrePage becomes 4, whether or not page 4 adds
                // anything.
                if (merged.size > baseTracks.size) {
                    _genreTracks.value = merged
                } else {
                    // Nada nuevo en esta página: pedir la siguiente.
                    val secondPage = nextPage + 1
                    val secondResult = repository.getTracksByGenrePage(secondPage, genre)
                    if (secondResult.isSuccess) {
                        val secondTracks = secondResult.getOrThrow()
                        if (_selectedGenre.value.id == genre.id) {
                            genrePage = secondPage
                            _genreTracks.value = (merged + secondTracks)
                                .distinctBy { "${it.title.lowercase()}_${it.artist.lowercase()}" }
                                .distinctBy { it.id }
                        }
                    }
                }
            }
            // Cleared on every path that reaches here; the stale-genre return above clears it on
            // its own.
            _isLoadingMoreGenre.value = false
        }
    }

    // ── BÚSQUEDA ───────────────────────────────────────────────────────────
    private val _searchQuery        = MutableStateFlow("")
    val searchQuery: StateFlow<String>           = _searchQuery.asStateFlow()
    private val _searchResults      = MutableStateFlow<List<Track>>(emptyList())
    val searchResults: StateFlow<List<Track>>    = _searchResults.asStateFlow()
    private val _isSearching        = MutableStateFlow(false)
    val isSearching: StateFlow<Boolean>          = _isSearching.asStateFlow()

    // Si la búsqueda actual ya se envió
    private val _hasSubmittedSearch = MutableStateFlow(false)
    /**
     * Cleared on every edit and set by submitSearch, so the UI can tell typed text from a
     * submitted query.
     */
    val hasSubmittedSearch: StateFlow<Boolean>   = _hasSubmittedSearch.asStateFlow()

    /**
     * Each change cancels the pending suggestion fetch. Only a query that stays unchanged for 200
     * ms reaches the repository. Example: typing "ab" within 200 ms fetches suggestions for "ab"
     * only.
     */
    fun onSearchQueryChanged(newQuery: String) {
        _searchQuery.value = newQuery
        suggestionJob?.cancel()

        // A blank query cancels a pending search and resets suggestions, results and the
        // searching flag.
        if (newQuery.isBlank()) {
            searchJob?.cancel()
            _hasSubmittedSearch.value = false
            _searchSuggestions.value = emptyList()
            _searchResults.value = emptyList()
            _isSearching.value = false
            return
        }

        // Al escribir, la búsqueda vuelve a estar sin enviar
        _hasSubmittedSearch.value = false
        suggestionJob = viewModelScope.launch {
            delay(200)
            val suggestions = withContext(Dispatchers.IO) { repository.fetchSearchSuggestions(newQuery) }
            _searchSuggestions.value = suggestions
        }
    }

    fun submitSearch(queryOverride: String? = null) {
        // The override is used for a tapped suggestion or recent search; blank input after
        // trimming is ignored.
        val targetQuery = (queryOverride ?: _searchQuery.value).trim()
        if (targetQuery.isBlank()) return

        // The trimmed text is written back so the field shows exactly what was searched.
        _searchQuery.value = targetQuery
        // Búsqueda enviada explícitamente
        _hasSubmittedSearch.value = true
        suggestionJob?.cancel()
        _searchSuggestions.value = emptyList()

        // The query is saved to history and sync is scheduled before the search itself runs.
        favoritesManager.addSearchQuery(targetQuery)
        app.cloudSyncManager.triggerDebouncedSync()

        // Cancels the previous search so an older response cannot overwrite these results. A
        // failed result keeps the previous results list.
        searchJob?.cancel()
        searchJob = viewModelScope.launch {
            _isSearching.value = true
            val result = repository.runSearchTracks(targetQuery)
            if (result.isSuccess) _searchResults.value = result.getOrThrow()
            _isSearching.value = false
        }
    }

    fun removeRecentSearch(query: String) {
        favoritesManager.removeSearchQuery(query)
        app.cloudSyncManager.triggerDebouncedSync()
    }

    fun clearRecentSearches() {
        favoritesManager.clearSearchHistory()
        app.cloudSyncManager.triggerDebouncedSync()
    }

    fun closeSearch() {
        suggestionJob?.cancel()
        searchJob?.cancel()
        _searchQuery.value       = ""
        _hasSubmittedSearch.value = false
        _searchSuggestions.value = emptyList()
        _searchResults.value     = emptyList()
        _isSearching.value       = false
    }

    /**
     * Plays [track] within [playlist] and, when [useArtistMix] is set, loads its artist mix.
     */
    fun playTrack(track: Track, playlist: List<Track> = listOf(track), useArtistMix: Boolean = playlist.size <= 1) {
        try {
            // The prepared copy is the one recorded, shown as mix seed and sent to the player, so
            // it carries any downloaded file or adjusted URL.
            val streamTrack = prepareStreamTrack(track)
            userTasteManager.recordTrackPlayed(streamTrack)
            app.cloudSyncManager.triggerDebouncedSync()

            _mixSeedTrack.value = streamTrack
            _mixArtistName.value = repository.resolveArtistForMix(streamTrack)
            // Set before playback starts, so the player-state collector sees this id as already
            // handled and does not start a second related load.
            lastLoadedRelatedTrackId = streamTrack.id

            if (!useArtistMix) {
                // Turning mix mode off and cancelling any related fetch keeps an in-flight result
                // from replacing this playlist's queue.
                isArtistMixMode = false
                relatedJob?.cancel()
                val fullMix = playlist.map { queueTrack ->
                    if (queueTrack.id == track.id) streamTrack else prepareStreamTrack(queueTrack)
                }
                // relatedTracks shows only the tracks after the chosen one. Example: [a, b, c, d]
                // with b gives index 1, start 2, up next [c, d]. If the track is missing, -1 is
                // coerced to 0, so the list from its second item is shown.
                val selectedIndex = fullMix.indexOfFirst { it.id == streamTrack.id }
                val queueStartIndex = selectedIndex.coerceAtLeast(0) + 1
                val upNext = if (queueStartIndex < fullMix.size) {
                    fullMix.subList(queueStartIndex, fullMix.size)
                } else {
                    emptyList()
                }

                _relatedTracks.value = upNext
                activeMixTrackIds = fullMix.map { it.id }.toSet()
                _isLoadingRelated.value = false

                controllerManager.playTrack(streamTrack, fullMix)
                return
            }

            // A same-artist list from the repository gives the player a queue at once.
            // loadRelatedTracks then replaces the upcoming part when its fetch finishes, if this
            // track is still current.
            isArtistMixMode = true
            val instantRelated = repository.getInstantSameArtistTracks(streamTrack)
                .map { prepareStreamTrack(it) }

            val fullMix = listOf(streamTrack) + instantRelated
            _relatedTracks.value = instantRelated
            activeMixTrackIds = fullMix.map { it.id }.toSet()

            controllerManager.playTrack(streamTrack, fullMix)
            loadRelatedTracks(streamTrack)
        } catch (e: Exception) {
            android.util.Log.e("MusicViewModel", "Error in playTrack: ${e.message}", e)
        }
    }

    /**
     * Salta a un track del mix sin recargar la cola completa.
     */
    fun playFromMix(track: Track, autoPlay: Boolean = true) {
        // If the track is already in the player queue, that queue is reused as it is and playback
        // jumps within it. Otherwise a queue is rebuilt from the mix seed and relatedTracks,
        // putting the track first when it is not among them.
        val currentQueue = playerState.value.currentPlaylist
        val queueWithTrack = if (currentQueue.any { it.id == track.id }) {
            currentQueue
        } else {
            val seedList = listOfNotNull(_mixSeedTrack.value)
            val knownTracks = (seedList + _relatedTracks.value).distinctBy { it.id }
            if (knownTracks.any { it.id == track.id }) {
                knownTracks
            } else {
                listOf(track) + knownTracks
            }.map { prepareStreamTrack(it) }
        }

        // Prefers the copy already in the queue; prepareStreamTrack is only the fallback.
        val resolvedTrack = queueWithTrack.firstOrNull { it.id == track.id } ?: prepareStreamTrack(track)

        // The mix ids become exactly this queue's ids, and the id is recorded so the collector
        // does not reload related tracks for this jump.
        activeMixTrackIds = queueWithTrack.map { it.id }.toSet()
        lastLoadedRelatedTrackId = resolvedTrack.id

        controllerManager.playTrack(
            track = resolvedTrack,
            playlist = queueWithTrack,
            autoPlay = autoPlay
        )
    }

    /** Añade [track] al final de la cola, preparado como cualquier otra reproducción. */
    fun addToQueue(track: Track) = controllerManager.appendUpcomingQueue(listOf(prepareStreamTrack(track)))
    // ── FIN AUTO-MIX ────────────────────────────────────────────────────────

    // ── INICIO SINGLE STREAM SOURCE ────────────────────────────────────────
    /**
     * Devuelve la URL de audio preparada: primero la descarga local, si existe,
     * y si no la URL del Track.
     */
    fun getPreparedAudioUrl(track: Track): String = prepareStreamTrack(track).streamUrl

    /**
     * A downloaded copy is returned unchanged and takes priority over any URL rewriting. Otherwise
     * one host substring is replaced by another. URLs containing "latest_version" get "local=true"
     * appended once. Example: "...latest_version?id=1" becomes
     * "...latest_version?id=1&local=true", and a URL without "?" gets "?local=true".
     */
    private fun prepareStreamTrack(track: Track): Track {
        downloadManager.getDownloadedTrack(track.id)?.let { return it }
        var streamUrl = track.streamUrl
        if (streamUrl.contains("yewtu.be")) {
            streamUrl = streamUrl.replace("yewtu.be", "yt.chocolatemoo53.com")
        }

        val finalStreamUrl = if (streamUrl.contains("latest_version") && !streamUrl.contains("local=true")) {
            val separator = if (streamUrl.contains("?")) "&" else "?"
            "$streamUrl${separator}local=true"
        } else {
            streamUrl
        }

        return track.copy(streamUrl = finalStreamUrl)
    }
    // ── FIN SINGLE STREAM SOURCE ───────────────────────────────────────────

    fun playDownloadedTracks(startIndex: Int = 0) {
        // The start index is clamped to the list. Example: with 5 downloads, 9 becomes 4 and -1
        // becomes 0. The whole list is passed, so more than one download plays as a playlist
        // rather than as an artist mix.
        val tracks = downloadedTracks.value
        if (tracks.isNotEmpty())
            playTrack(tracks[startIndex.coerceIn(0, tracks.lastIndex)], tracks)
    }

    /**
     * Same clamping as above. An empty playlist does nothing.
     */
    fun playPlaylist(playlist: Playlist, startIndex: Int = 0) {
        if (playlist.tracks.isNotEmpty())
            playTrack(playlist.tracks[startIndex.coerceIn(0, playlist.tracks.lastIndex)], playlist.tracks)
    }

    fun pauseAudio()                        = controllerManager.pause()
    fun resumeAudio()                       = controllerManager.play()
    fun seekToPosition(positionMs: Long)    = controllerManager.seekTo(positionMs)
    fun togglePlayPause()                   = controllerManager.togglePlayPause()
    fun seekToFraction(fraction: Float)     = controllerManager.seekToFraction(fraction)

    /** True si el reproductor tiene un siguiente ítem o aún quedan relacionadas. */
    fun hasNextInQueue(): Boolean = controllerManager.hasNextMediaItem() || _relatedTracks.value.isNotEmpty()

    /**
     * Tries the next item in this order: the controller's own next media item, then the item after
     * the current one in the controller playlist, then a fallback list made of relatedTracks
     * followed by the queue.
     */
    fun skipNext(autoPlay: Boolean = true) {
        if (controllerManager.hasNextMediaItem()) {
            controllerManager.skipToNext(autoPlay)
            return
        }

        val currentId = playerState.value.currentTrack?.id
        val currentQueue = playerState.value.currentPlaylist
        val currentIndex = currentQueue.indexOfFirst { it.id == currentId }
        val nextInCurrentQueue = if (currentIndex >= 0 && currentIndex + 1 < currentQueue.size) {
            currentQueue[currentIndex + 1]
        } else null
        if (nextInCurrentQueue != null) {
            playFromMix(nextInCurrentQueue, autoPlay = autoPlay)
            return
        }

        // Example: related [x, y] and queue [a] with a current give [x, y, a]. a has nothing after
        // it, so the first track that is not a, x, is played. With no current track the index is
        // -1, so the first track is played.
        val fallbackQueue = (_relatedTracks.value + currentQueue).distinctBy { it.id }
        val fallbackIndex = fallbackQueue.indexOfFirst { it.id == currentId }
        val nextTrack = when {
            fallbackIndex >= 0 && fallbackIndex + 1 < fallbackQueue.size -> fallbackQueue[fallbackIndex + 1]
            else -> fallbackQueue.firstOrNull { it.id != currentId }
        }
        nextTrack?.let { playFromMix(it, autoPlay = autoPlay) }
    }
    fun skipPrevious()                      = controllerManager.skipToPrevious()
    fun toggleShuffle()                     = controllerManager.toggleShuffle()
    fun toggleRepeat()                      = controllerManager.toggleRepeat()

    /**
     * The quick feeds are recomputed from the trending tracks before the flags are patched, so the
     * patch below also reaches the freshly built quick selections.
     */
    fun toggleFavorite(track: Track): Boolean {
        val newState = favoritesManager.toggleFavorite(track)
        controllerManager.updateCurrentTrackFavorite(track.id, newState)
        app.cloudSyncManager.triggerDebouncedSync()
        
        // Refresh recommendations so Quick Access reflects the change
        _quickAccess.value = userTasteManager.getPersonalizedQuickAccess(_trendingTracks.value)
        _quickSelections.value = userTasteManager.getPersonalizedQuickSelections(_trendingTracks.value)
        
        // Update the favorite flag in every loaded list
        _trendingTracks.update { list -> list.map { if (it.id == track.id) it.copy(isFavorite = newState) else it } }
        _quickSelections.update { list -> list.map { if (it.id == track.id) it.copy(isFavorite = newState) else it } }
        _trendingForYou.update { list -> list.map { if (it.id == track.id) it.copy(isFavorite = newState) else it } }
        _dailyDiscoveries.update { list -> list.map { if (it.id == track.id) it.copy(isFavorite = newState) else it } }
        _forgottenFavorites.update { list -> list.map { if (it.id == track.id) it.copy(isFavorite = newState) else it } }
        _genreTracks.update { list -> list.map { if (it.id == track.id) it.copy(isFavorite = newState) else it } }
        _searchResults.update { list -> list.map { if (it.id == track.id) it.copy(isFavorite = newState) else it } }
        _relatedTracks.update { list -> list.map { if (it.id == track.id) it.copy(isFavorite = newState) else it } }
        _mixSeedTrack.update { if (it?.id == track.id) it.copy(isFavorite = newState) else it }

        return newState
    }

    fun isFavorite(trackId: String) = favoritesManager.isFavorite(trackId)

    fun downloadTrack(track: Track) = downloadManager.downloadTrack(track)
    fun deleteDownload(trackId: String) = downloadManager.deleteDownload(trackId)
    fun isDownloaded(trackId: String) = downloadManager.isDownloaded(trackId)
    fun isDownloading(trackId: String) = downloadManager.isDownloading(trackId)

    /**
     * Returns whatever playlistManager.createPlaylist returns, after scheduling a sync.
     */
    fun createPlaylist(name: String, description: String = "") =
        playlistManager.createPlaylist(name, description).also {
            app.cloudSyncManager.triggerDebouncedSync()
        }
    fun deletePlaylist(playlistId: String) {
        playlistManager.deletePlaylist(playlistId)
        app.cloudSyncManager.triggerDebouncedSync()
    }
    fun renamePlaylist(playlistId: String, newName: String) {
        playlistManager.renamePlaylist(playlistId, newName)
        app.cloudSyncManager.triggerDebouncedSync()
    }
    /**
     * A sync is scheduled only when the add reports true.
     */
    fun addTrackToPlaylist(playlistId: String, track: Track) =
        playlistManager.addTrackToPlaylist(playlistId, track).also { if (it) {
            app.cloudSyncManager.triggerDebouncedSync()
        } }
    fun removeTrackFromPlaylist(playlistId: String, trackId: String) {
        playlistManager.removeTrackFromPlaylist(playlistId, trackId)
        app.cloudSyncManager.triggerDebouncedSync()
    }

    private val _trackForPlaylist = MutableStateFlow<Track?>(null)
    val trackForPlaylist: StateFlow<Track?> = _trackForPlaylist.asStateFlow()
    /**
     * Setting null clears trackForPlaylist.
     */
    fun showAddToPlaylistSheet(track: Track?) { _trackForPlaylist.value = track }

    fun setFullPlayerVisible(visible: Boolean) {
        _isFullPlayerVisible.value = visible
    }

    fun setQueueVisible(visible: Boolean) {
        _isQueueVisible.value = visible
    }

    fun selectMoodChip(mood: String) {
        // Tapping the selected chip again deselects it and restores the fixed catalog feeds, not
        // the trending-based feeds.
        if (_selectedMoodChip.value == mood) {
            _selectedMoodChip.value = null
            _quickSelections.value = TitoMusicCatalog.quickSelections
            _trendingForYou.value = TitoMusicCatalog.trendingForYouTracks
            _quickAccess.value = TitoMusicCatalog.quickAccessList
            return
        }
        _selectedMoodChip.value = mood

        // Filter the local catalog first for an instant result
        val filtered = TitoMusicCatalog.getAllCatalogTracks().filter { track ->
            when (mood) {
                "Relajación" -> track.genre.contains("Vallenato", true) || track.genre.contains("Romántica", true)
                "Para sentirte bien" -> track.genre.contains("Pop", true) || track.genre.contains("Vallenato", true)
                "Actívate" -> track.genre.contains("Reggaetón", true) || track.genre.contains("Popular", true)
                "Urbano" -> track.genre.contains("Urbano", true) || track.genre.contains("Reggaeton", true) || track.genre.contains("Dembow", true)
                "Popular" -> track.genre.contains("Popular", true) || track.genre.contains("Regional", true)
                "Vallenato" -> track.genre.contains("Vallenato", true)
                "Fiesta" -> track.genre.contains("Urbano", true) || track.genre.contains("Dembow", true) || track.genre.contains("Salsa", true)
                else -> true
            }
        }
        
        // When nothing matches, the feeds keep their previous values. Example: 6 matches give 4
        // quick selections and 2 trending; 3 matches leave nothing after drop(4), so trending
        // reuses the same 3.
        if (filtered.isNotEmpty()) {
            _quickSelections.value = filtered.take(4)
            _trendingForYou.value = filtered.drop(4).take(4).ifEmpty { filtered.take(4) }
            
            // Mood tracks first, then the catalog's quick access items
            val filteredQuickAccess = filtered.map { QuickAccessItem(it, it.title) }
            // Mood tracks come first, catalog items fill the rest, duplicates by track id are
            // dropped, and the list is capped at 27.
            val finalQuickAccess = (filteredQuickAccess + TitoMusicCatalog.quickAccessList)
                .distinctBy { it.track.id }
                .take(27)
            _quickAccess.value = finalQuickAccess
        }

        // No job is kept for this, so a later chip tap does not cancel it. The mood check further
        // down discards results for a mood that is no longer selected.
        viewModelScope.launch {
            try {
                // Search queries for each mood
                val queries = when (mood) {
                    "Relajación" -> listOf("relaxed vallenato 2026", "acoustic soul mix", "no loud music popular", "pure romanticas en homenaje")
                    "Para sentirte bien" -> listOf("feel good pop hits 2026", "uplifting inspiration discover", "best mood anthems popular")
                    "Actívate" -> listOf("high energy activate dembow", "stadium chanting anthems", "ignite excitement drive")
                    "Urbano" -> listOf("puro reggaeton 2026 hits", "dembow provocativo", "urban la cuarentena puro dembow")
                    "Popular" -> listOf("musica popular premiada", "luto regional clásicos", "puro popular 100%", "pura popular en linea aparatosa")
                    "Vallenato" -> listOf("puros vallenatos viejos 2026", "vallenato romántica tradicional", "puro vallenato acordeón caliente")
                    "Fiesta" -> listOf("club dembow hits summer 2026", "party fiesta mix dance", "summer nightclub tracks")
                    else -> listOf(mood)
                }
                
                // The queries run in parallel. A failed search becomes an empty list, so one
                // failing query does not discard the others.
                val fetchListDeferred = queries.map { q ->
                    async { repository.runSearchTracks(q).getOrNull() ?: emptyList() }
                }
                val fetchLists = fetchListDeferred.awaitAll()
                // Results are deduplicated by id and kept only if the lowercase title, artist,
                // genre and album text contains words tied to the mood.
                val collected = fetchLists.flatten().distinctBy { it.id }.filter { track ->
                    // Keep only results that match the mood
                    val combined = "${track.title} ${track.artist} ${track.genre} ${track.album}".lowercase()
                    
                    val isVallenato = combined.contains("vallenato")
                    val isUrban = combined.contains("urbano") || combined.contains("reggaeton") || combined.contains("dembow") || combined.contains("perreo")
                    val isPop = combined.contains("pop")
                    val isFolk = combined.contains("balada") || combined.contains("parranda") || combined.contains("popular")
                    val isElectronic = combined.contains("electronic") || combined.contains("edm") || combined.contains("house") || combined.contains("techno") || combined.contains("fiesta")
                    
                    when (mood) {
                        "Relajación" -> isVallenato || combined.contains("relax") || combined.contains("sugerida") || combined.contains("acústica")
                        "Para sentirte bien" -> isPop || isVallenato || combined.contains("feel good") || combined.contains("uplift")
                        "Actívate" -> isUrban || isElectronic || combined.contains("energy") || combined.contains("activadito")
                        "Urbano" -> isUrban || combined.contains("urbano")
                        "Popular" -> isFolk || combined.contains("popular") || combined.contains("regional")
                        "Vallenato" -> isVallenato
                        "Fiesta" -> isElectronic || isUrban || combined.contains("fiesta") || combined.contains("dembow")
                        else -> true
                    }
                }
                
                // Applied only if results remain and the same mood is still selected; deselecting
                // or switching in the meantime drops them.
                if (collected.isNotEmpty() && _selectedMoodChip.value == mood) {
                    // Only applied while the same mood is still selected
                    val balanced = collected.shuffled().take(20)
                    _quickSelections.value = balanced.take(4)
                    _trendingForYou.value = balanced.drop(4).take(4).ifEmpty { balanced.take(4) }
                    
                    val filteredQuickAccessAsync = balanced.map { QuickAccessItem(it, it.title) }
                    val finalQuickAccessAsync = (filteredQuickAccessAsync + TitoMusicCatalog.quickAccessList)
                        .distinctBy { it.track.id }
                        .take(27)
                    _quickAccess.value = finalQuickAccessAsync
                }
            } catch (e: Exception) {
                // Keeps the local result
            }
        }
    }
}
