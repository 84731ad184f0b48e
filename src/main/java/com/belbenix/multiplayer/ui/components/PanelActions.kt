package com.belbenix.multiplayer.ui.components

/**
 * Every callback defaults to a no-op, so a panel built without arguments ignores all actions.
 */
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
