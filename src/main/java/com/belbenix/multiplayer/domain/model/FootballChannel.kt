/*
 * Pairs a channel name with an optional image URL, as listed in a FootballMatch.
 */
package com.belbenix.multiplayer.domain.model

data class FootballChannel(
    val name: String,
    val imageUrl: String?
)
