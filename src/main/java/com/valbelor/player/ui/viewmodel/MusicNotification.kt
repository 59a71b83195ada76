package com.valbelor.player.ui.viewmodel

import com.valbelor.player.data.model.Track

// Notification model
data class MusicNotification(
    val id: String,
    val title: String,
    val subtitle: String,
    val timeAgo: String,
    val track: Track? = null,
)
