package com.belbenix.multiplayer.ui.theme

// The capitalised spellings some screens import are the colours of Color.kt. They live in their
// own file because their JVM getters would clash with those of the lower-case names.
val BrandWhite = brandWhite
val BackgroundBlack = backgroundBlack
val BackgroundGraphite = backgroundGraphite
val CardDark = cardDark
val TextSecondary = textSecondary
