package com.belbenix.multiplayer.ui.settings

import com.belbenix.multiplayer.data.local.datastore.PlayerSettings

/** The stored player settings and a one-off message, shown once and then consumed. */
data class SettingsUiState(
    val settings: PlayerSettings = PlayerSettings(),
    val message: String? = null,
)
