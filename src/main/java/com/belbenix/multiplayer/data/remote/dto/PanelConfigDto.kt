/*
 * Models the remote panel configuration that kotlinx.serialization decodes; every field has a
 * default, so keys absent from the payload still decode.
 */
package com.belbenix.multiplayer.data.remote.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The class-level SerialName only renames the type's descriptor; the field SerialNames map
 * snake_case keys like panel_url onto properties.
 */
@Serializable
@SerialName("com.belbenix.multiplayer.cfg7ff57567.data.remote.dto.PanelConfigDto")
data class PanelConfigDto(
    val ok: Boolean = true,
    @SerialName("panel_url") val panelUrl: String = "",
    @SerialName("app_blocked") val appBlocked: Boolean = false,
    @SerialName("app_block_message") val appBlockMessage: String = "",
    val dns: List<PanelDnsDto> = emptyList(),
    val branding: PanelBrandingDto = PanelBrandingDto(),
    val support: PanelSupportDto = PanelSupportDto(),
    @SerialName("games_api_url") val gamesApiUrl: String = "",
    @SerialName("global_message") val globalMessage: String = ""
)
