/*
 * The app's Material theme, always dark, built on the colours of Color.kt. The TV files read some
 * of those colours under capitalised names; the vals below name the same values.
 */
package com.valbelor.player.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable

val DarkBackground = darkBackground
val DarkSurface = darkSurface
val DarkCard = darkCard
val PrimaryNeon = primaryNeon
val SecondaryNeon = secondaryNeon
val TextPrimary = textPrimary
val TextSecondary = textSecondary
val TextMuted = textMuted

// Buttons that only set containerColor take onPrimary for their content, so it stays white.
private val TitoColorScheme = darkColorScheme(
    primary = primaryNeon,
    onPrimary = textPrimary,
    secondary = secondaryNeon,
    onSecondary = textPrimary,
    tertiary = accentPink,
    background = darkBackground,
    onBackground = textPrimary,
    surface = darkSurface,
    onSurface = textPrimary,
    surfaceVariant = darkCard,
    onSurfaceVariant = textSecondary,
    outline = textMuted
)

/** Tema oscuro con acentos neón de toda la app. */
@Composable
fun TitoMusicTheme(content: @Composable () -> Unit) {
    MaterialTheme(colorScheme = TitoColorScheme, content = content)
}
