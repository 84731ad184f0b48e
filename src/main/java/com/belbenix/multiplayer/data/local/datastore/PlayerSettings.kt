/*
 * Immutable snapshot of player preferences; its defaults match the fallbacks the settings store
 * applies when a key is missing.
 */
package com.belbenix.multiplayer.data.local.datastore

import com.belbenix.multiplayer.domain.model.AspectMode

data class PlayerSettings(
    val autoResume: Boolean = false,
    val autoplayNextEpisode: Boolean = true,
    val defaultAspect: AspectMode = AspectMode.FIT,
    val hardwareAcceleration: Boolean = true,
    val showWatchedMarkers: Boolean = true,
    val controlsTimeoutSec: Int = 10
)
