/*
 * Panel logo, wallpaper and app name, each empty by default.
 */
package com.belbenix.multiplayer.domain.model

data class PanelBranding(
    val logoUrl: String = "",
    val wallpaperUrl: String = "",
    val appName: String = ""
)
