/*
 * Panel branding with snake_case keys mapped to properties; a missing key gives an empty string.
 */
package com.belbenix.multiplayer.data.remote.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class PanelBrandingDto(
    @SerialName("logo_url") val logoUrl: String = "",
    @SerialName("wallpaper_url") val wallpaperUrl: String = "",
    @SerialName("app_name") val appName: String = ""
)
