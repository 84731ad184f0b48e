/*
 * Shares a bundle of UI callbacks and an optional JSON state through static composition locals, so
 * nested components can call them without each one receiving them as parameters.
 */
package com.belbenix.multiplayer.ui.components

import androidx.compose.runtime.staticCompositionLocalOf
import kotlinx.serialization.json.JsonObject

/**
 * Without a provider, the default instance has a blank deviceId and empty callbacks, so any call
 * does nothing.
 */
val LocalPanelActions = staticCompositionLocalOf { PanelActions() }
val LocalPanelState = staticCompositionLocalOf<JsonObject?> { null }

/**
 * What a content report is about: prefilled into the report form.
 */
data class ContentReportContext(
    val id: String = "",
    val type: String = "",
    val title: String = "",
    val season: String = "",
)

data class PanelActions(
    val deviceId: String = "",
    val open: (String) -> Unit = {},
    val refresh: () -> Unit = {},
    val setRecordingPlayback: (() -> Unit) -> Unit = {},
    val report: (ContentReportContext) -> Unit = {},
    val authorizeAdult: (() -> Unit) -> Unit = {},
    val requestExit: () -> Unit = {},
    val readMessage: (String) -> Unit = {},
)
