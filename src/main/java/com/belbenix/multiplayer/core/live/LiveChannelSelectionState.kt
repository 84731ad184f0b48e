package com.belbenix.multiplayer.core.live

/** The channel the list highlights and the one the player plays; "" for none. */
data class LiveChannelSelectionState(
    val selectedChannelId: String = "",
    val playingChannelId: String = ""
)
