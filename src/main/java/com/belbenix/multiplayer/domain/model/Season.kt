package com.belbenix.multiplayer.domain.model

/** One season of a series with its episodes in order. */
data class Season(
    val seasonNumber: Int,
    val name: String?,
    val episodes: List<Episode>
)
