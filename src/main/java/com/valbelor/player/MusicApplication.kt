/*
 * Holds one instance of each app-wide manager as a lazy property, so each is built on first access
 * and then shared. Managers that need others get them through these same properties, so build
 * order follows first use, not declaration order. onCreate stores the application in instance,
 * registers the playback channel, then touches cloudSyncManager. That one access also builds
 * subscriptionManager, favoritesManager, playlistManager and userTasteManager.
 */
package com.valbelor.player

import android.app.Application
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.os.Build
import coil.ImageLoader
import coil.ImageLoaderFactory
import com.valbelor.player.auth.TitoSubscriptionManager
import com.valbelor.player.cast.SmartTvCastManager
import com.valbelor.player.data.api.RetrofitClient
import com.valbelor.player.data.download.DownloadManager
import com.valbelor.player.data.network.NetworkMonitor
import com.valbelor.player.data.repository.CloudSyncManager
import com.valbelor.player.data.repository.FavoritesManager
import com.valbelor.player.data.repository.PlaylistManager
import com.valbelor.player.data.repository.UserTasteManager
import com.valbelor.player.playback.MusicControllerManager

/** Application singleton holding the lazily created app-wide managers */
class MusicApplication : Application(), ImageLoaderFactory {
    companion object {
        const val CHANNEL_ID = "music_playback_channel"
        /**
         * Assigned only in onCreate; reading it earlier throws
         * UninitializedPropertyAccessException.
         */
        lateinit var instance: MusicApplication
            private set
    }

    val favoritesManager: FavoritesManager by lazy { FavoritesManager(this) }
    val musicControllerManager: MusicControllerManager by lazy { MusicControllerManager(this) }
    val castManager: SmartTvCastManager by lazy { SmartTvCastManager(this) }
    val downloadManager: DownloadManager by lazy { DownloadManager(this) }
    val networkMonitor: NetworkMonitor by lazy { NetworkMonitor(this) }
    /**
     * Reads favoritesManager, so the first access here also builds that manager if needed.
     */
    val userTasteManager: UserTasteManager by lazy { UserTasteManager(this, favoritesManager) }
    val playlistManager: PlaylistManager by lazy { PlaylistManager(this) }
    val subscriptionManager: TitoSubscriptionManager by lazy {
        // The third argument is a callback that pauses playback through musicControllerManager,
        // creating it on first call.
        TitoSubscriptionManager(
            this,
            "music",
            { musicControllerManager.pause() }
        )
    }
    val cloudSyncManager: CloudSyncManager by lazy {
        CloudSyncManager(this, subscriptionManager, favoritesManager, playlistManager, userTasteManager)
    }

    override fun onCreate() {
        super.onCreate()
        // Set before any manager is built below, so instance is readable from here on.
        instance = this
        createNotificationChannel()
        // Create the cloud sync manager eagerly at startup
        cloudSyncManager
    }

    /** Cover art is fetched on the app's OkHttp client, so the host setting reaches it too. */
    override fun newImageLoader(): ImageLoader =
        ImageLoader.Builder(this).okHttpClient { RetrofitClient.okHttpClient }.build()

    private fun createNotificationChannel() {
        // NotificationChannel exists only from API 26, so older versions register nothing here.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val name = getString(R.string.notification_channel_name)
            val description = getString(R.string.notification_channel_description)
            val channel = NotificationChannel(CHANNEL_ID, name, NotificationManager.IMPORTANCE_LOW).apply {
                this.description = description
                setShowBadge(false)
                lockscreenVisibility = Notification.VISIBILITY_PUBLIC
            }
            val manager = getSystemService(NotificationManager::class.java)
            manager?.createNotificationChannel(channel)
        }
    }
}
