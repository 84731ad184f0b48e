package com.belbenix.multiplayer.ui.live

import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import com.belbenix.multiplayer.core.player.PlayerManager

// LandscapeLiveLayout and PortraitLiveLayout in the compiled call form LiveScreenContentBody
// writes (explicit composer and changed bits, no defaults), handing on to the composables of
// LiveScreen.kt on that composer. A compiled composable lambda takes (Composer, Int).

@Suppress("UNCHECKED_CAST")
internal fun LandscapeLiveLayout(
    state: LiveUiState,
    model: LiveViewModel,
    manager: PlayerManager,
    onOpenFullscreen: () -> Unit,
    onBack: () -> Unit,
    requestInitialFocus: Boolean,
    composer: Composer,
    changed: Int,
) {
    val layout: @Composable () -> Unit = {
        LandscapeLiveLayout(state, model, manager, onOpenFullscreen, onBack, requestInitialFocus)
    }
    (layout as (Composer, Int) -> Unit)(composer, 0)
}

@Suppress("UNCHECKED_CAST")
internal fun PortraitLiveLayout(
    state: LiveUiState,
    model: LiveViewModel,
    manager: PlayerManager,
    onOpenFullscreen: () -> Unit,
    onOpenCategories: () -> Unit,
    onBack: () -> Unit,
    composer: Composer,
    changed: Int,
) {
    val layout: @Composable () -> Unit = {
        PortraitLiveLayout(state, model, manager, onOpenFullscreen, onOpenCategories, onBack)
    }
    (layout as (Composer, Int) -> Unit)(composer, 0)
}
