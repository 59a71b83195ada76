/*
 * The app's colours: a near-black background with three neon accents. Text colours keep a
 * readable contrast on every background and card shade, and white text stays readable on the
 * accents used as button fills.
 */
package com.valbelor.player.ui.theme

import androidx.compose.ui.graphics.Color

val darkBackground = Color(0xFF0B0B14)
val darkSurface = Color(0xFF151522)
val darkCard = Color(0xFF1D1D2E)
val darkCardElevated = Color(0xFF2A2A40)

// Neon accents: violet (main), electric blue (connected, downloaded, casting), pink.
val primaryNeon = Color(0xFFB14BFF)
val secondaryNeon = Color(0xFF00A0D2)
val accentPink = Color(0xFFFF2D95)

val textPrimary = Color(0xFFFFFFFF)
val textSecondary = Color(0xFFC2C2D6)
val textMuted = Color(0xFF8E8EA8)

val pillBackground = Color(0xFF23233A)
val pillSelectedBackground = primaryNeon
val pillSelectedText = textPrimary
