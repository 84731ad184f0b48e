package com.belbenix.multiplayer.ui.theme

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.graphics.luminance

val brandRed = Color(0xFFE50914)
val brandWhite = Color(0xFFFFFFFF)
val backgroundBlack = Color(0xFF0A0A0A)
val backgroundGraphite = Color(0xFF1A1A1A)
val cardDark = Color(0xFF242424)
val textSecondary = Color(0xFFB3B3B3)

/**
 * Black on light backgrounds, white on dark ones.
 */
fun readableOn(background: Color): Color =
    if (background.luminance() > 0.5f) Color.Black else Color.White

/**
 * Moves base toward accent by amount (0 keeps base, 1 gives accent).
 */
fun readableFocusBackground(base: Color, accent: Color, amount: Float): Color =
    lerp(base, accent, amount)
