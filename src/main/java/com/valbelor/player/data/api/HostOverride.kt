/*
 * The one setting that points the app's outside hosts elsewhere. When the system property
 * "musicgo.stubs" (or the environment variable MUSICGO_STUBS) holds a base URL such as
 * http://127.0.0.1:8765, every request sent through an OkHttp client that carries the interceptor
 * goes to that base instead, the original host kept as the first path segment:
 * https://api.deezer.com/search?q=x becomes http://127.0.0.1:8765/api.deezer.com/search?q=x.
 * Unset, requests go to the app's own hosts unchanged.
 */
package com.valbelor.player.data.api

import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.Interceptor

object HostOverride {
    /** The base URL the setting names, without a trailing slash, or null when unset. */
    val base: String?
        get() = (System.getProperty("musicgo.stubs") ?: System.getenv("MUSICGO_STUBS"))
            ?.trim()?.trimEnd('/')?.takeIf { it.isNotEmpty() }

    /** The address a request for [url] is sent to under the setting. */
    fun rewrite(url: HttpUrl): HttpUrl {
        val target = base?.toHttpUrl() ?: return url
        if (url.host == target.host && url.port == target.port) return url
        return url.newBuilder()
            .scheme(target.scheme).host(target.host).port(target.port)
            .encodedPath("/" + url.host + url.encodedPath)
            .build()
    }

    fun rewrite(url: String): String = rewrite(url.toHttpUrl()).toString()

    /** Added to every OkHttp client the app builds. */
    val interceptor = Interceptor { chain ->
        val request = chain.request()
        chain.proceed(request.newBuilder().url(rewrite(request.url)).build())
    }
}
