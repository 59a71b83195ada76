/*
 * Track, QuickAccessItem, CommunityPlaylist and AlbumItem are used here without imports, so they
 * resolve from this package; moving the catalog to another package means adding imports for them.
 */
package com.valbelor.player.data.model

/**
 * Static catalog of Colombian music (TitoMusic) used to fill the home and explore sections.
 * Streams use itag 140 (m4a audio).
 */
object TitoMusicCatalog {

    /**
     * Builds a stream address by inserting the source id into a fixed query string, with no
     * encoding. The id is used exactly as given. Every id in this catalog uses only letters,
     * digits, '-' and '_', and none of these need escaping in a query. For example, "JS69DZ--SYM"
     * becomes id=JS69DZ--SYM followed by the fixed itag and local parameters.
     */
    fun streamFor(id: String): String {
        // The returned string is only built here, never fetched. Each entry passes the same source
        // id to both thumbFor and streamFor, so any edit to an entry must change both calls
        // together. The Track's own id, such as "qa_caminos_vida", is a separate key and never
        // goes into the URL.
        return "https://yt.stream-host.example/latest_version?id=$id&itag=140&local=true"
    }

    /**
     * Builds the high-quality default thumbnail path for a source id by string interpolation
     * alone, with no network access or validation.
     */
    fun thumbFor(id: String): String {
        // Both builders read no properties of the object, so the list initializers below can call
        // them while the object is still being initialized without seeing an unset field. A
        // builder that read one of the lists would break this.
        return "https://img.youtube.com/vi/$id/hqdefault.jpg"
    }

    // 1. QUICK ACCESS: Popular artists and their representative tracks in Colombia.
    val quickAccessList = listOf(
        QuickAccessItem(Track("qa_aventurero", "Aventurero", "Yeison Jiménez", "Música Popular", 205, thumbFor("mxGwsZGEXuM"), streamFor("mxGwsZGEXuM"), playsCount = "190 M de vistas"), displayName = "Aventurero"),
        QuickAccessItem(Track("qa_locuras_mias", "Las Locuras Mías", "Silvestre Dangond", "Vallenato", 250, thumbFor("LqKscPDW8Y0"), streamFor("LqKscPDW8Y0"), playsCount = "85 M de vistas"), displayName = "Las Locuras Mías"),
        QuickAccessItem(Track("qa_bendecida", "Bendecida", "Yeison Jiménez", "Música Popular", 200, thumbFor("jGzVu0G4USo"), streamFor("jGzVu0G4USo"), playsCount = "52 M de vistas"), displayName = "Bendecida"),
        QuickAccessItem(Track("qa_no_pude_olvidarte", "No Pude Olvidarte", "Binomio de Oro de América", "Vallenato", 286, thumbFor("4-m5NWOoSSQ"), streamFor("4-m5NWOoSSQ"), playsCount = "120 M de vistas"), displayName = "No Pude Olvidarte"),
        QuickAccessItem(Track("qa_tenias_razon", "Tenías Razón", "Yeison Jiménez", "Música Popular", 205, thumbFor("rTFBfliaK2E"), streamFor("rTFBfliaK2E"), playsCount = "68 M de vistas"), displayName = "Tenías Razón"),
        QuickAccessItem(Track("qa_sin_medir", "Sin Medir Distancias", "Diomedes Díaz", "Vallenato", 278, thumbFor("lAITJiV8xbQ"), streamFor("lAITJiV8xbQ"), playsCount = "140 M de vistas"), displayName = "Sin Medir Distancias"),
        QuickAccessItem(Track("qa_marianita", "Marianita", "Peter Manjarrés", "Vallenato", 250, thumbFor("Ri35CeFpZX4"), streamFor("Ri35CeFpZX4"), playsCount = "45 M de vistas"), displayName = "Marianita"),
        QuickAccessItem(Track("qa_precio_error", "El Precio De Tu Error", "Luis Alfonso", "Música Popular", 212, thumbFor("29RynFdnJ8w"), streamFor("29RynFdnJ8w"), playsCount = "80 M de vistas"), displayName = "El Precio De Tu Error"),
        QuickAccessItem(Track("qa_ojitos_negros", "La De Los Ojitos Negros", "Poncho Zuleta", "Vallenato", 264, thumbFor("l_MSeewDtVM"), streamFor("l_MSeewDtVM"), playsCount = "35 M de vistas"), displayName = "Ojitos Negros"),
        QuickAccessItem(Track("qa_caminos_vida", "Los Caminos De La Vida", "Los Diablitos", "Vallenato", 270, thumbFor("JS69DZ--SYM"), streamFor("JS69DZ--SYM"), playsCount = "250 M de vistas"), displayName = "Caminos De La Vida"),
        QuickAccessItem(Track("qa_mlp", "MLP", "Yeison Jiménez", "Música Popular", 195, thumbFor("AlkYThEvpfA"), streamFor("AlkYThEvpfA"), playsCount = "40 M de vistas"), displayName = "MLP"),
        QuickAccessItem(Track("qa_casate_conmigo", "Cásate Conmigo", "Silvestre Dangond & Nicky Jam", "Vallenato Urbano", 245, thumbFor("cpN78ZjnCZY"), streamFor("cpN78ZjnCZY"), playsCount = "720 M de vistas"), displayName = "Cásate Conmigo"),
        QuickAccessItem(Track("qa_tu_eres_la_reina", "Tú Eres La Reina", "Diomedes Díaz", "Vallenato", 265, thumbFor("uSG9ejcx7UM"), streamFor("uSG9ejcx7UM"), playsCount = "110 M de vistas"), displayName = "Tú Eres La Reina"),
        QuickAccessItem(Track("qa_dulce_pecado", "Dulce Pecado", "Jessi Uribe", "Música Popular", 210, thumbFor("-b21-NCfNzM"), streamFor("-b21-NCfNzM"), playsCount = "480 M de vistas"), displayName = "Dulce Pecado"),
        QuickAccessItem(Track("qa_tarde_conoci", "Tarde Lo Conocí", "Patricia Therán", "Vallenato", 255, thumbFor("1Qa9_RkUglY"), streamFor("1Qa9_RkUglY"), playsCount = "95 M de vistas"), displayName = "Tarde Lo Conocí"),
        QuickAccessItem(Track("qa_cupido_fallo", "Cupido Falló", "Pipe Bueno", "Música Popular", 200, thumbFor("itNUz2Gdqpo"), streamFor("itNUz2Gdqpo"), playsCount = "130 M de vistas"), displayName = "Cupido Falló"),
        QuickAccessItem(Track("qa_vivo_en_el_limbo", "Vivo En El Limbo", "Kaleth Morales", "Vallenato", 280, thumbFor("ERELqLz93qc"), streamFor("ERELqLz93qc"), playsCount = "160 M de vistas"), displayName = "Vivo En El Limbo"),
        QuickAccessItem(Track("qa_nadie_es_eterno", "Nadie Es Eterno", "Darío Gómez", "Música Popular", 220, thumbFor("YIo5Rq8ptFU"), streamFor("YIo5Rq8ptFU"), playsCount = "60 M de vistas"), displayName = "Nadie Es Eterno"),
        QuickAccessItem(Track("qa_si_antes_te_hubiera", "Si Antes Te Hubiera Conocido", "Karol G", "Urbano", 190, thumbFor("qT7t3yAxQiM"), streamFor("qT7t3yAxQiM"), playsCount = "380 M de vistas"), displayName = "Si Antes Te Hubiera..."),
        QuickAccessItem(Track("qa_cali_pachanguero", "Cali Pachanguero", "Grupo Niche", "Salsa", 310, thumbFor("7KxkMLAZlzw"), streamFor("7KxkMLAZlzw"), playsCount = "140 M de vistas"), displayName = "Cali Pachanguero"),
        QuickAccessItem(Track("qa_la_rebelion", "La Rebelión", "Joe Arroyo", "Salsa", 340, thumbFor("oWBf9hfW_4Y"), streamFor("oWBf9hfW_4Y"), playsCount = "115 M de vistas"), displayName = "La Rebelión"),
        QuickAccessItem(Track("qa_luna", "LUNA", "Feid & ATL Jacob", "Urbano", 196, thumbFor("x2oUajHp8pg"), streamFor("x2oUajHp8pg"), playsCount = "290 M de vistas"), displayName = "LUNA - Feid"),
        QuickAccessItem(Track("qa_jordan", "JORDAN", "Ryan Castro", "Urbano", 185, thumbFor("oFKu8wm7RcA"), streamFor("oFKu8wm7RcA"), playsCount = "410 M de vistas"), displayName = "JORDAN"),
        QuickAccessItem(Track("qa_niegame_tres_veces", "Niégame Tres Veces", "Silvestre Dangond", "Vallenato", 240, thumbFor("xjWb_xeP1pA"), streamFor("xjWb_xeP1pA"), playsCount = "190 M de vistas"), displayName = "Niégame Tres Veces"),
        QuickAccessItem(Track("qa_mi_muchacho", "Mi Muchacho", "Diomedes Díaz", "Vallenato", 250, thumbFor("SIpGmSB15I8"), streamFor("SIpGmSB15I8"), playsCount = "75 M de vistas"), displayName = "Mi Muchacho"),
        QuickAccessItem(Track("qa_osito_dormilon", "Un Osito Dormilón", "Binomio de Oro de América", "Vallenato", 255, thumbFor("SloTFWbshwE"), streamFor("SloTFWbshwE"), playsCount = "165 M de vistas"), displayName = "Un Osito Dormilón"),
        QuickAccessItem(Track("qa_tu_amante", "Tu Amante", "Yeison Jiménez", "Música Popular", 215, thumbFor("DPnMFCwkKyM"), streamFor("DPnMFCwkKyM"), playsCount = "135 M de vistas"), displayName = "Tu Amante")
    )

    // 2. QUICK SELECTIONS
    val quickSelections = listOf(
        Track("qs_aventurero", "Aventurero", "Yeison Jiménez", "Música Popular", 205, thumbFor("mxGwsZGEXuM"), streamFor("mxGwsZGEXuM"), playsCount = "190 M reproducciones", isQuickSelection = true),
        Track("qs_locuras_mias", "Las Locuras Mías", "Silvestre Dangond", "Vallenato", 250, thumbFor("LqKscPDW8Y0"), streamFor("LqKscPDW8Y0"), playsCount = "85 M reproducciones", isQuickSelection = true),
        Track("qs_bendecida", "Bendecida", "Yeison Jiménez", "Música Popular", 200, thumbFor("jGzVu0G4USo"), streamFor("jGzVu0G4USo"), playsCount = "52 M reproducciones", isQuickSelection = true),
        Track("qs_sin_medir", "Sin Medir Distancias", "Diomedes Díaz", "Vallenato", 278, thumbFor("lAITJiV8xbQ"), streamFor("lAITJiV8xbQ"), playsCount = "140 M reproducciones", isQuickSelection = true)
    )

    // 3. DAILY DISCOVERIES
    val dailyDiscoveries = listOf(
        Track("dd_marianita", "Marianita", "Peter Manjarrés", "Vallenato", 250, thumbFor("Ri35CeFpZX4"), streamFor("Ri35CeFpZX4"), playsCount = "45 M reproducciones", isQuickSelection = true),
        Track("dd_ojitos_negros", "La De Los Ojitos Negros", "Poncho Zuleta", "Vallenato", 264, thumbFor("l_MSeewDtVM"), streamFor("l_MSeewDtVM"), playsCount = "35 M reproducciones", isQuickSelection = true),
        Track("dd_precio_error", "El Precio De Tu Error", "Luis Alfonso", "Música Popular", 212, thumbFor("29RynFdnJ8w"), streamFor("29RynFdnJ8w"), playsCount = "80 M reproducciones", isQuickSelection = true)
    )

    // 4. FORGOTTEN FAVORITES: Older classics
    val forgottenFavorites = listOf(
        Track("ff_caminos_vida", "Los Caminos De La Vida", "Los Diablitos", "Vallenato", 270, thumbFor("JS69DZ--SYM"), streamFor("JS69DZ--SYM"), playsCount = "250 M de vistas"),
        Track("ff_nadie_es_eterno", "Nadie Es Eterno", "Darío Gómez", "Música Popular", 220, thumbFor("YIo5Rq8ptFU"), streamFor("YIo5Rq8ptFU"), playsCount = "60 M de vistas"),
        Track("ff_cali_pachanguero", "Cali Pachanguero", "Grupo Niche", "Salsa", 310, thumbFor("7KxkMLAZlzw"), streamFor("7KxkMLAZlzw"), playsCount = "140 M de vistas")
    )

    // 5. COMMUNITY PLAYLISTS
    val communityPlaylists = listOf(
        CommunityPlaylist(
            id = "cp_vallenato_oro",
            title = "Vallenato de Oro y Leyendas",
            author = "TitoMusic Oficial",
            stats = "50 M de vistas • Éxitos Inmortales",
            coverUrls = listOf(
                thumbFor("LqKscPDW8Y0"),
                thumbFor("lAITJiV8xbQ"),
                thumbFor("JS69DZ--SYM"),
                thumbFor("4-m5NWOoSSQ")
            ),
            tracks = listOf(
                Track("cp_locuras_mias", "Las Locuras Mías", "Silvestre Dangond", "Vallenato", 250, thumbFor("LqKscPDW8Y0"), streamFor("LqKscPDW8Y0"), playsCount = "85 M de vistas"),
                Track("cp_sin_medir", "Sin Medir Distancias", "Diomedes Díaz", "Vallenato", 278, thumbFor("lAITJiV8xbQ"), streamFor("lAITJiV8xbQ"), playsCount = "140 M de vistas"),
                Track("cp_caminos_vida", "Los Caminos De La Vida", "Los Diablitos", "Vallenato", 270, thumbFor("JS69DZ--SYM"), streamFor("JS69DZ--SYM"), playsCount = "250 M de vistas")
            )
        ),
        CommunityPlaylist(
            id = "cp_popular_despecho",
            title = "Cantina y Despecho Colombiano",
            author = "TitoMusic Popular",
            stats = "35 M de vistas • Selección Premium",
            coverUrls = listOf(
                thumbFor("mxGwsZGEXuM"),
                thumbFor("jGzVu0G4USo"),
                thumbFor("-b21-NCfNzM"),
                thumbFor("29RynFdnJ8w")
            ),
            tracks = listOf(
                Track("cp_aventurero", "Aventurero", "Yeison Jiménez", "Música Popular", 205, thumbFor("mxGwsZGEXuM"), streamFor("mxGwsZGEXuM"), playsCount = "190 M de vistas"),
                Track("cp_bendecida", "Bendecida", "Yeison Jiménez", "Música Popular", 200, thumbFor("jGzVu0G4USo"), streamFor("jGzVu0G4USo"), playsCount = "52 M de vistas"),
                Track("cp_dulce_pecado", "Dulce Pecado", "Jessi Uribe", "Música Popular", 210, thumbFor("-b21-NCfNzM"), streamFor("-b21-NCfNzM"), playsCount = "480 M de vistas")
            )
        )
    )

    // 6. EXPLORE TRENDING FOR YOU TRACKS
    val trendingForYouTracks = listOf(
        Track("tfy_aventurero", "Aventurero", "Yeison Jiménez", "Música Popular", 205, thumbFor("mxGwsZGEXuM"), streamFor("mxGwsZGEXuM"), playsCount = "190 M de vistas"),
        Track("tfy_locuras_mias", "Las Locuras Mías", "Silvestre Dangond", "Vallenato", 250, thumbFor("LqKscPDW8Y0"), streamFor("LqKscPDW8Y0"), playsCount = "85 M de vistas"),
        Track("tfy_tu_eres_reina", "Tú Eres La Reina", "Diomedes Díaz", "Vallenato", 265, thumbFor("uSG9ejcx7UM"), streamFor("uSG9ejcx7UM"), playsCount = "110 M de vistas"),
        Track("tfy_si_antes", "Si Antes Te Hubiera Conocido", "Karol G", "Urbano", 190, thumbFor("qT7t3yAxQiM"), streamFor("qT7t3yAxQiM"), playsCount = "380 M de vistas")
    )

    // 7. ALBUM OFFERS FOR YOU
    val albumsForYou = listOf(
        AlbumItem("alb_silvestre_locuras", "Las Locuras Mías", "Silvestre Dangond", thumbFor("LqKscPDW8Y0")),
        AlbumItem("alb_yeison_mi_promesa", "Mi Promesa", "Yeison Jiménez", thumbFor("mxGwsZGEXuM")),
        AlbumItem("alb_diomedes_fiesta", "Grandes Éxitos", "Diomedes Díaz", thumbFor("lAITJiV8xbQ")),
        AlbumItem("alb_binomio_oro", "20 Éxitos Inmortales", "Binomio de Oro de América", thumbFor("4-m5NWOoSSQ"))
    )

    // Mood chips
    val moodChips = listOf(
        "Relajación", "Fiesta", "Actívate", "Para sentirte bien",
        "Romance", "Vallenato", "Urbano", "Popular"
    )

    // Flattens all catalog tracks into one list, keeping the first track for each id
    fun getAllCatalogTracks(): List<Track> {
        // The order in which sections are appended matters: distinctBy at the end keeps the first
        // track met for each id. If two sections shared an id, the version from the earlier
        // section would win, including its viewCount text and isQuickSelection flag.
        val allTracks = mutableListOf<Track>()
        // Quick access entries wrap a Track. Mapping to the inner track drops displayName, so
        // shortened labels such as "Ojitos Negros" never appear in the flattened result; the track
        // keeps its full title.
        allTracks.addAll(quickAccessList.map { it.track })
        // Each section gives the same song its own id prefix (qa_, qs_, dd_, ff_, cp_, tfy_). As a
        // result, a song listed in several sections is not collapsed. For example, "Aventurero"
        // survives four times: as qa_aventurero, qs_aventurero, cp_aventurero and tfy_aventurero.
        allTracks.addAll(quickSelections)
        // Daily discoveries come after quick selections. Their tracks also carry isQuickSelection
        // = true, so that flag alone cannot tell the two sections apart once they are flattened.
        allTracks.addAll(dailyDiscoveries)
        // Forgotten favorites add their ff_ tracks. Cali Pachanguero and the others stay in the
        // result alongside their qa_ copies because the ids differ.
        allTracks.addAll(forgottenFavorites)
        // Only each playlist's tracks are flattened, in playlist order. The thumbnails list, name
        // and metadata are ignored, so a thumbnail with no matching track adds nothing here.
        // albumsForYou and moodChips hold no Track values and are never included.
        communityPlaylists.forEach { playlist ->
            allTracks.addAll(playlist.tracks)
        }
        // Trending tracks are appended last, so they would lose any id clash with the earlier
        // sections.
        allTracks.addAll(trendingForYouTracks)
        // distinctBy compares only the id and keeps the first element for each key, preserving the
        // order of the rest. With the current data, 27 quick access + 4 quick selection + 3 daily
        // + 3 forgotten + 6 playlist (3 + 3) + 4 trending = 47 tracks go in, and all ids are
        // unique, so all 47 come out. Deduplication only takes effect if an id is reused. Each
        // call builds a new list from the same immutable sections.
        return allTracks.distinctBy { it.id }
    }
}
