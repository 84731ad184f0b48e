/*
 * Wraps composable content in a Material 3 theme that always applies one fixed dark color scheme,
 * together with the app's shapes and typography.
 */
package com.belbenix.multiplayer.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

/**
 * Primary, secondary and error all use brandRed, so error colors match the main buttons.
 */
private val DarkColorScheme = darkColorScheme(
    primary = brandRed,                 // botones principales
    onPrimary = brandWhite,

    secondary = brandRed,
    onSecondary = brandWhite,

    background = backgroundBlack,
    onBackground = brandWhite,

    surface = backgroundGraphite,
    onSurface = brandWhite,

    surfaceVariant = cardDark,
    onSurfaceVariant = textSecondary,

    error = brandRed,

    outline = Color(0xFF3A3A3A)
)

@Composable
fun MultiPlayerTheme(
    content: @Composable () -> Unit
) {
    // No light scheme or system setting is checked, so the app stays dark.
    MaterialTheme(
        shapes = appShapes,
        colorScheme = DarkColorScheme,
        typography = typography,
        content = content
    )
}
