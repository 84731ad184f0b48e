package com.belbenix.multiplayer.ui.loading

import com.belbenix.multiplayer.core.util.UiState
import com.belbenix.multiplayer.domain.model.PanelBranding

/** The catalog preload: [progress] is the share of the catalog loaded (0..1). */
data class LoadingUiState(
    val branding: PanelBranding = PanelBranding(),
    val loadState: UiState<Unit> = UiState.Loading,
    val message: String = "",
    val progress: Float = 0f,
)
