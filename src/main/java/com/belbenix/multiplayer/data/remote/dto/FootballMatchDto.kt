/*
 * Holds the shapes of the match feed. Every field has a default, so a match with missing keys
 * still decodes. A match with no channel list gets an empty one.
 */
package com.belbenix.multiplayer.data.remote.dto

import kotlinx.serialization.Serializable

/** One match of the games feed (its keys are the field names). */
@Serializable
data class FootballMatchDto(
    val competicao: String = "",
    val imgCompeticaoUrl: String = "",
    val dataJogo: String = "",
    val horario: String = "",
    val time1: String = "",
    val time2: String = "",
    val imgTime1Url: String = "",
    val imgTime2Url: String = "",
    val placarTime1: String = "",
    val placarTime2: String = "",
    val status: String = "",
    val canais: List<FootballChannelDto> = emptyList()
)

/**
 * A channel that carries a match; imgUrl stays null when the feed leaves it out.
 */
@Serializable
data class FootballChannelDto(
    val nome: String = "",
    val imgUrl: String? = null
)
