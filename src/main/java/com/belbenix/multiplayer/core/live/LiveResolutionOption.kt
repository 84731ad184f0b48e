package com.belbenix.multiplayer.core.live

import com.belbenix.multiplayer.domain.model.LiveChannel

/** One quality variant of a live channel, labelled 8K/4K/FHD/HD/SD/AUTO. */
data class LiveResolutionOption(val label: String, val channel: LiveChannel)
