/*
 * The media session service that MusicControllerManager connects to. Its ExoPlayer plays the
 * items that Track.toMediaItem builds: stream proxy and googlevideo URLs through
 * ChunkedYouTubeDataSource (ranged requests on the app's OkHttp client), everything else, local
 * download files included, through the default data source it wraps. The playback notification
 * is posted on MusicApplication.CHANNEL_ID.
 */
package com.valbelor.player.playback

import androidx.media3.common.MediaItem
import androidx.media3.datasource.DefaultDataSource
import androidx.media3.datasource.okhttp.OkHttpDataSource
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import androidx.media3.session.DefaultMediaNotificationProvider
import androidx.media3.session.MediaSession
import androidx.media3.session.MediaSessionService
import com.google.common.util.concurrent.Futures
import com.google.common.util.concurrent.ListenableFuture
import com.valbelor.player.MusicApplication
import com.valbelor.player.data.api.RetrofitClient
import com.valbelor.player.data.model.Track

class MusicPlaybackService : MediaSessionService() {
    private var session: MediaSession? = null

    override fun onCreate() {
        super.onCreate()
        val upstream = DefaultDataSource.Factory(this, OkHttpDataSource.Factory(RetrofitClient.okHttpClient))
        val player = ExoPlayer.Builder(this)
            .setMediaSourceFactory(DefaultMediaSourceFactory(ChunkedYouTubeDataSource.Factory(upstream)))
            .setHandleAudioBecomingNoisy(true)
            .build()
        setMediaNotificationProvider(
            DefaultMediaNotificationProvider.Builder(this).setChannelId(MusicApplication.CHANNEL_ID).build()
        )
        session = MediaSession.Builder(this, player)
            .setCallback(object : MediaSession.Callback {
                // Items from a controller in another process arrive without their URI; the
                // track stored in the extras rebuilds it.
                override fun onAddMediaItems(
                    mediaSession: MediaSession,
                    controller: MediaSession.ControllerInfo,
                    mediaItems: MutableList<MediaItem>
                ): ListenableFuture<MutableList<MediaItem>> = Futures.immediateFuture(
                    mediaItems.map { item ->
                        if (item.localConfiguration != null) item else Track.fromMediaItem(item).toMediaItem()
                    }.toMutableList()
                )
            })
            .build()
    }

    override fun onGetSession(controllerInfo: MediaSession.ControllerInfo): MediaSession? = session

    override fun onDestroy() {
        session?.run { player.release(); release() }
        session = null
        super.onDestroy()
    }
}
