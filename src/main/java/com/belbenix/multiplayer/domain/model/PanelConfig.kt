/*
 * Immutable panel settings with a default for every field, so PanelConfig() holds empty strings,
 * an empty dns list, false and default nested objects.
 */
package com.belbenix.multiplayer.domain.model

data class PanelConfig(
    val panelUrl: String = "",
    val appBlocked: Boolean = false,
    val appBlockMessage: String = "",
    val dns: List<PanelDns> = emptyList(),
    val branding: PanelBranding = PanelBranding(),
    val support: PanelSupport = PanelSupport(),
    val gamesApiUrl: String = "",
    val globalMessage: String = ""
)
