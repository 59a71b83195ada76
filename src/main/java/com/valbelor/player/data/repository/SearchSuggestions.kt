/*
 * Turns a typed query into suggestion strings, asking Google's suggest endpoint first and the
 * local catalog second. The request runs synchronously on the shared OkHttp client, so it blocks
 * the caller. Any exception, failed status, short payload or empty list falls through to the
 * catalog search.
 */
package com.valbelor.player.data.repository

import com.valbelor.player.data.api.RetrofitClient
import com.valbelor.player.data.model.TitoMusicCatalog
import okhttp3.Request
import org.json.JSONArray
import java.net.URLEncoder

fun MusicRepository.fetchSearchSuggestions(query: String): List<String> {
        val q = query.trim()
        // Blank input returns an empty list without any network or catalog lookup.
        if (q.isBlank()) return emptyList()
        try {
            val encoded = URLEncoder.encode(q, "UTF-8")
            val endpoint =
                "https://suggestqueries.google.com/complete/search?client=firefox&ds=yt&hl=es&q=$encoded"
            val request =
                Request.Builder()
                    .url(endpoint)
                    .header("User-Agent", "Mozilla/5.0")
                    .build()
            RetrofitClient.okHttpClient.newCall(request).execute().use { response ->
                if (!response.isSuccessful) return@use
                val raw = response.body?.string().orEmpty()
                // Format: ["query",["s1","s2",...]]
                val root = JSONArray(raw)
                if (root.length() < 2) return@use
                val list = root.getJSONArray(1)
                val suggestions = mutableListOf<String>()
                for (i in 0 until list.length()) {
                    suggestions.add(list.getString(i))
                }
                if (suggestions.isNotEmpty()) return suggestions.take(12)
            }
        } catch (e: Exception) {
        }
        // Fallback: match against the local catalog
        return TitoMusicCatalog.getAllCatalogTracks()
            .filter { t -> t.title.contains(q, true) || t.artist.contains(q, true) }
            .map { "${it.title} - ${it.artist}" }
            .distinct()
            .take(8)
    }
