package com.belbenix.multiplayer.ui.live

import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.ComposableLambda
import androidx.compose.runtime.internal.composableLambda

/**
 * rememberComposableLambda in the compiled call form the lowered live files write (explicit
 * composer and changed bits): the runtime's composer-taking form keeps one lambda per call site
 * and updates its block.
 */
internal fun rememberComposableLambda(key: Int, tracked: Boolean, block: Any, composer: Composer, changed: Int): ComposableLambda =
    composableLambda(composer, key, tracked, block)
