/*
 * Builds the shared OkHttp client and the three Retrofit services (Invidious, Deezer, Audius) on
 * it, each with the Gson converter. The client carries HostOverride.interceptor, so the one setting
 * reaches every request sent through it, including the raw calls of the stream and suggestion code.
 */
package com.valbelor.player.data.api

import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

object RetrofitClient {

    /** Instancia Invidious de la app (la misma a la que se reescriben las URLs de yewtu.be). */
    const val INVIDIOUS_BASE_URL = "https://yt.chocolatemoo53.com/"
    private const val DEEZER_BASE_URL = "https://api.deezer.com/"
    // Audius paths have no leading slash, so the base must end with one.
    private const val AUDIUS_BASE_URL = "https://api.audius.co/"

    /** Follows redirects and keeps the caller's Range header; used directly for media ranges. */
    val okHttpClient: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(20, TimeUnit.SECONDS)
        .addInterceptor(HostOverride.interceptor)
        .build()

    private fun retrofit(baseUrl: String): Retrofit = Retrofit.Builder()
        .baseUrl(baseUrl)
        .client(okHttpClient)
        .addConverterFactory(GsonConverterFactory.create())
        .build()

    val invidiousApi: InvidiousApiService by lazy { retrofit(INVIDIOUS_BASE_URL).create(InvidiousApiService::class.java) }
    val deezerApi: DeezerApiService by lazy { retrofit(DEEZER_BASE_URL).create(DeezerApiService::class.java) }
    val audiusApi: AudiusApiService by lazy { retrofit(AUDIUS_BASE_URL).create(AudiusApiService::class.java) }
}
