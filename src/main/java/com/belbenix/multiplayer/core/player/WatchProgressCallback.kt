package com.belbenix.multiplayer.core.player

import com.belbenix.multiplayer.domain.model.PlaybackRequest

/** Receives the position and duration (ms) played of a request. */
typealias WatchProgressCallback = (request: PlaybackRequest, positionMs: Long, durationMs: Long) -> Unit
