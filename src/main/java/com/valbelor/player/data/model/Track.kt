package com.valbelor.player.data.model

data class Track(
    val id: String,
    val title: String,
    val artist: String,
    val genre: String,
    val durationSeconds: Int,
    val artworkUrl: String,
    val streamUrl: String,
    val isFavorite: Boolean = false,
    val isDownloaded: Boolean = false,
    val playsCount: String = "",
    val isVerified: Boolean = false,
    val isExplicit: Boolean = false,
    val isQuickSelection: Boolean = false,
    val album: String = "",
    val badgeLabel: String = ""
) {
    /**
     * Returns a copy with blank text fields given placeholder values and a non-positive duration
     * set to 180. A blank id gets a time-based value, so two calls on the same blank track give
     * different ids.
     */
    fun sanitized(): Track {
        return this.copy(
            id = id.ifBlank { "tr_${System.currentTimeMillis()}" },
            title = title.ifBlank { "Canción" },
            artist = artist.ifBlank { "Artista Desconocido" },
            genre = genre.ifBlank { "Música" },
            durationSeconds = if (durationSeconds > 0) durationSeconds else 180
        )
    }

    /**
     * Treats a non-positive duration as 180 seconds, the same default that sanitized uses. For
     * example, 185 gives "3:05" and 0 gives "3:00".
     */
    fun formattedDuration(): String {
        val totalSeconds = if (durationSeconds > 0) durationSeconds else 180
        val min = totalSeconds / 60
        val sec = totalSeconds % 60
        return String.format("%d:%02d", min, sec)
    }

    /**
     * Checks sources in a fixed order: a "yt_" id prefix, then a bare 10 to 12 character id that
     * is not a catalogue key (a lowercase word and "_", such as "qa_" or "dd_"), then an "id" query
     * parameter in streamUrl, then artworkUrl. The first match wins.
     */
    fun getYoutubeVideoId(): String? {
        if (id.startsWith("yt_")) return id.removePrefix("yt_")
        if (id.length in 10..12 && !Regex("^[a-z]+_").containsMatchIn(id)) return id

        val streamUri = try {
            android.net.Uri.parse(streamUrl)
        } catch (_: Exception) {
            null
        }

        // Check query parameter "id" in streamUrl
        val idQuery = streamUri?.getQueryParameter("id")
        if (!idQuery.isNullOrBlank() && idQuery.length in 10..12) {
            return idQuery
        }

        val artwork = artworkUrl
        val artworkUri = try {
            android.net.Uri.parse(artwork)
        } catch (_: Exception) {
            null
        }
        val segments = artworkUri?.pathSegments
        // For a youtube.com host, returns the path segment after "vi". For example, /vi/abc/hq.jpg
        // gives "abc", whatever its length.
        if (artworkUri?.host?.contains("youtube.com") == true && segments != null) {
            val viIndex = segments.indexOf("vi")
            if (viIndex >= 0 && viIndex + 1 < segments.size) {
                return segments[viIndex + 1]
            }
        }

        // This fallback only accepts exactly 11 id characters followed by a slash, and returns
        // null if there is no such match.
        if (artwork.contains("/vi/")) {
            val match = Regex("/vi/([a-zA-Z0-9_-]{11})/").find(artwork)
            return match?.groupValues?.get(1)
        }
        return null
    }

    fun toMediaItem(): androidx.media3.common.MediaItem {
        // The keys match the names that fromMediaItem reads, so renaming one on only one side
        // breaks the round trip.
        val extras = android.os.Bundle().apply {
            putString("id", id)
            putString("title", title)
            putString("artist", artist)
            putString("genre", genre)
            putInt("duration", durationSeconds)
            putString("artworkUrl", artworkUrl)
            putString("streamUrl", streamUrl)
            putString("playsCount", playsCount)
            putBoolean("isVerified", isVerified)
            putBoolean("isExplicit", isExplicit)
        }
        
        val playableUrl = if (streamUrl.isNotBlank() && !streamUrl.startsWith("yt://")) {
            streamUrl
        } else {
            val videoId = if (streamUrl.startsWith("yt://")) {
                streamUrl.removePrefix("yt://").trim()
            } else {
                // If no video id can be found, a 10 to 12 character id is used. Failing that, the
                // fixed id is used, so a URL is always produced.
                getYoutubeVideoId() ?: if (id.length in 10..12) id else "lAITJiV8xbQ"
            }
            "https://yt.streamproxy.example/latest_version?id=$videoId&itag=140&local=true"
        }
        
        val metadata = androidx.media3.common.MediaMetadata.Builder()
            .setTitle(title.ifBlank { "Canción" })
            .setArtist(artist.ifBlank { "Artista Desconocido" })
            .setAlbumTitle(genre.ifBlank { "Música" })
            .setArtworkUri(if (artworkUrl.isNotBlank()) android.net.Uri.parse(artworkUrl) else null)
            .setExtras(extras)
            .build()
            
        val builder = androidx.media3.common.MediaItem.Builder()
            .setMediaId(id.ifBlank { "track_${System.currentTimeMillis()}" })
            .setUri(android.net.Uri.parse(playableUrl))
            .setMediaMetadata(metadata)
            
        // Matches on the lowercased URL, and the first matching branch sets the MIME type. The
        // proxy URL contains itag=140, so it gets AUDIO_MP4. A URL that matches no branch leaves
        // the MIME type unset.
        val lowerUrl = playableUrl.lowercase()
        when {
            lowerUrl.contains("itag=140") || lowerUrl.endsWith(".m4a") || lowerUrl.endsWith(".mp4") ->
                builder.setMimeType(androidx.media3.common.MimeTypes.AUDIO_MP4)
            lowerUrl.contains("itag=251") || lowerUrl.endsWith(".webm") || lowerUrl.endsWith(".opus") ->
                builder.setMimeType(androidx.media3.common.MimeTypes.AUDIO_WEBM)
            lowerUrl.endsWith(".mp3") ->
                builder.setMimeType(androidx.media3.common.MimeTypes.AUDIO_MPEG)
            lowerUrl.contains("manifest/dash") || lowerUrl.endsWith(".mpd") ->
                builder.setMimeType(androidx.media3.common.MimeTypes.APPLICATION_MPD)
            lowerUrl.contains(".m3u8") ->
                builder.setMimeType(androidx.media3.common.MimeTypes.APPLICATION_M3U8)
        }
            
        return builder.build()
    }

    companion object {
        /**
         * Each field prefers the stored extra, then the standard metadata, then a default.
         * isFavorite and isDownloaded are never stored, so they always come back false.
         */
        fun fromMediaItem(mediaItem: androidx.media3.common.MediaItem): Track {
            val extras = mediaItem.mediaMetadata.extras
            val id = extras?.getString("id") ?: mediaItem.mediaId
            val title = extras?.getString("title") ?: mediaItem.mediaMetadata.title?.toString() ?: "Desconocido"
            val artist = extras?.getString("artist") ?: mediaItem.mediaMetadata.artist?.toString() ?: "Artista Desconocido"
            val genre = extras?.getString("genre") ?: mediaItem.mediaMetadata.albumTitle?.toString() ?: "Varios"
            val durationSeconds = extras?.getInt("duration") ?: 180
            val artworkUrl = extras?.getString("artworkUrl") ?: mediaItem.mediaMetadata.artworkUri?.toString() ?: ""
            // When there are no extras, this falls back to the request metadata URI, not the
            // item's playback URI.
            val streamUrl = extras?.getString("streamUrl") ?: mediaItem.requestMetadata.mediaUri?.toString() ?: ""
            val playsCount = extras?.getString("playsCount") ?: ""
            val isVerified = extras?.getBoolean("isVerified") ?: false
            val isExplicit = extras?.getBoolean("isExplicit") ?: false
            
            return Track(
                id = id,
                title = title,
                artist = artist,
                genre = genre,
                durationSeconds = durationSeconds,
                artworkUrl = artworkUrl,
                streamUrl = streamUrl,
                playsCount = playsCount,
                isVerified = isVerified,
                isExplicit = isExplicit
            )
        }
    }
}
