/*
 * Holds a fixed, in-memory list of music genres. Each entry has an id, Spanish display text, an
 * emoji, an artist hint, a pair of color values and a flag marking the Colombian ones. The
 * Colombian sub-list is rebuilt from that list by the flag on every read, and the id lookup
 * searches the same list, so the list is the single source both depend on. Lookups never fail,
 * because an unmatched id yields the first entry.
 */
package com.valbelor.player.data.model

/**
 * List order carries meaning: the lookup falls back to allGenres.first(), currently "vallenato",
 * so moving another genre to the front changes what unknown or empty ids resolve to. The Colombian
 * entries come first and keep their relative order in colombianGenres. Ids are compared ignoring
 * case, so "Rock" and "ROCK" both find "rock". If two entries ever shared an id, find would return
 * the earlier one. Color pairs are not unique: "urbano_colombiano" and "electronic" use the same
 * pair, as do "champeta" and "pop", so colors cannot identify a genre.
 */
object GenreCatalog {

    // ── All genres ─────────────────────────────────────────────────

    val allGenres: List<Genre> = listOf(

        // ── Colombian genres ──────────────────────────────────────
        Genre(
            id = "vallenato",
            name = "Vallenato",
            emoji = "🪗",
            description = "Acordeón, caja y guacharaca: Diomedes Díaz, Binomio de Oro, Silvestre y Kaleth Morales",
            artistHint = "Vallenato",
            colorStart = 0xFFF37335L,
            colorEnd = 0xFFFDC830L,
            isColombian = true
        ),
        Genre(
            id = "salsa_colombiana",
            name = "Salsa Colombiana & Caleña",
            emoji = "💃",
            description = "Cali capital de la salsa: Grupo Niche, Guayacán, Joe Arroyo y Fruko y sus Tesos",
            artistHint = "Salsa Colombiana",
            colorStart = 0xFFE52D27L,
            colorEnd = 0xFFB31217L,
            isColombian = true
        ),
        Genre(
            id = "cumbia_colombiana",
            name = "Cumbia & Porro",
            emoji = "🎺",
            description = "Gaitas, tambores y sabor tropical: Totó La Momposina, Lucho Bermúdez y Los Hispanos",
            artistHint = "Cumbia Colombiana",
            colorStart = 0xFF00B4DBL,
            colorEnd = 0xFF0083B0L,
            isColombian = true
        ),
        Genre(
            id = "champeta",
            name = "Champeta Criolla",
            emoji = "🔊",
            description = "Cultura picotera de Cartagena y Barranquilla: Mr Black, Kevin Flórez y El Sayayin",
            artistHint = "Champeta",
            colorStart = 0xFFFF416CL,
            colorEnd = 0xFFFF4B2BL,
            isColombian = true
        ),
        Genre(
            id = "carranga",
            name = "Carranga & Andina",
            emoji = "🪕",
            description = "Requinto, tiple y alegría campesina: Jorge Velosa, bambucos, pasillos y fiesta de la cordillera",
            artistHint = "Carranga",
            colorStart = 0xFF56AB2FL,
            colorEnd = 0xFFA8E063L,
            isColombian = true
        ),
        Genre(
            id = "llanera",
            name = "Música Llanera / Joropo",
            emoji = "🐎",
            description = "Arpa, cuatro y maracas de los llanos: Cholo Valderrama, Walter Silva y Reynaldo Armas",
            artistHint = "Musica Llanera",
            colorStart = 0xFFD38312L,
            colorEnd = 0xFFA83279L,
            isColombian = true
        ),
        Genre(
            id = "pacifico",
            name = "Pacífico & Marimba",
            emoji = "🥁",
            description = "Currulao, tambores y marimba de chonta: Herencia de Timbiquí y ChocQuibTown",
            artistHint = "ChocQuibTown",
            colorStart = 0xFF134E5EL,
            colorEnd = 0xFF71B280L,
            isColombian = true
        ),
        Genre(
            id = "pop_colombiano",
            name = "Pop & Tropipop",
            emoji = "🇨🇴",
            description = "Grandes estrellas: Carlos Vives, Shakira, Juanes, Fonseca, Morat y Sebastián Yatra",
            artistHint = "Carlos Vives",
            colorStart = 0xFFFFD200L,
            colorEnd = 0xFFF7971EL,
            isColombian = true
        ),
        Genre(
            id = "urbano_colombiano",
            name = "Reggaetón & Urbano Paisa",
            emoji = "🔥",
            description = "El movimiento de Medellín: Karol G, Feid, J Balvin, Maluma, Blessd y Ryan Castro",
            artistHint = "Karol G",
            colorStart = 0xFF8A2BE2L,
            colorEnd = 0xFF4A00E0L,
            isColombian = true
        ),

        // ── International genres ──────────────────────────────────
        Genre(
            id = "electronic",
            name = "Electrónica / EDM",
            emoji = "⚡",
            description = "Beats sintetizados, drops y energía pura de club",
            artistHint = "Electronic",
            colorStart = 0xFF8A2BE2L,
            colorEnd = 0xFF4A00E0L
        ),
        Genre(
            id = "rock",
            name = "Rock Clásico & Moderno",
            emoji = "🎸",
            description = "Guitarras eléctricas, baterías potentes y rebeldía",
            artistHint = "Rock",
            colorStart = 0xFFB22222L,
            colorEnd = 0xFF434343L
        ),
        Genre(
            id = "hiphop",
            name = "Hip-Hop / Rap",
            emoji = "🎤",
            description = "Rimas, flow, beats 808 y cultura urbana",
            artistHint = "Hip-Hop/Rap",
            colorStart = 0xFFFF512FL,
            colorEnd = 0xFFDD2476L
        ),
        Genre(
            id = "pop",
            name = "Pop Mundial",
            emoji = "✨",
            description = "Melodías contagiosas y las voces más queridas",
            artistHint = "Pop",
            colorStart = 0xFFFF416CL,
            colorEnd = 0xFFFF4B2BL
        ),
        Genre(
            id = "lofi",
            name = "Lo-Fi & Chillhop",
            emoji = "☕",
            description = "Sonidos relajantes y nostálgicos para estudiar y descansar",
            artistHint = "Lo-Fi",
            colorStart = 0xFF5B86E5L,
            colorEnd = 0xFF36D1DCL
        ),
        Genre(
            id = "metal",
            name = "Heavy Metal",
            emoji = "🤘",
            description = "Riffs brutales, distorsión y tempos veloces",
            artistHint = "Metal",
            colorStart = 0xFF232526L,
            colorEnd = 0xFF414345L
        ),
        Genre(
            id = "jazz",
            name = "Jazz & Improvisación",
            emoji = "🎷",
            description = "Sofisticación de trompetas, saxofones y síncopa",
            artistHint = "Jazz",
            colorStart = 0xFFB8860BL,
            colorEnd = 0xFFDAA520L
        ),
        Genre(
            id = "classical",
            name = "Música Clásica",
            emoji = "🎻",
            description = "Sinfonías inmortales, pianos y orquestas legendarias",
            artistHint = "Classical",
            colorStart = 0xFF2C3E50L,
            colorEnd = 0xFF4CA1AFL
        ),
        Genre(
            id = "synthwave",
            name = "Synthwave / Retro 80s",
            emoji = "🌆",
            description = "Nostalgia cibernética, luces de neón y sintetizadores analógicos",
            artistHint = "Synthwave",
            colorStart = 0xFFDA22FFL,
            colorEnd = 0xFF9733EEL
        ),
        Genre(
            id = "reggae",
            name = "Reggae & Dub",
            emoji = "🌴",
            description = "Vibras positivas de Jamaica, bajo profundo y rasta grooves",
            artistHint = "Reggae",
            colorStart = 0xFF11998EL,
            colorEnd = 0xFF38EF7DL
        ),
        Genre(
            id = "ambient",
            name = "Ambient & Meditación",
            emoji = "🌌",
            description = "Paisajes sonoros envolventes, relajación profunda y paz",
            artistHint = "Ambient",
            colorStart = 0xFF0F2027L,
            colorEnd = 0xFF2C5364L
        ),
        Genre(
            id = "kpop",
            name = "K-Pop & Asian Pop",
            emoji = "💖",
            description = "Coreografías, sintetizadores dinámicos y producciones estelares",
            artistHint = "K-Pop",
            colorStart = 0xFFFF758CL,
            colorEnd = 0xFFFF7EB3L
        ),
        Genre(
            id = "afrobeat",
            name = "Afrobeat",
            emoji = "🪘",
            description = "Polirritmos africanos, vientos bailables y percusión",
            artistHint = "Afrobeat",
            colorStart = 0xFFFF8008L,
            colorEnd = 0xFFFFC837L
        )
    )

    // ── Colombian sub-list ────────────────────────────────────────

    val colombianGenres: List<Genre> get() = allGenres.filter { it.isColombian }

    // ── Lookup helper (falls back to the first genre) ─────────────

    fun getGenreById(id: String): Genre =
        allGenres.find { it.id.equals(id, ignoreCase = true) } ?: allGenres.first()
}
