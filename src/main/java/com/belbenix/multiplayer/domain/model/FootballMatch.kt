/*
 * Holds one football match listing: competition, teams with optional logos, date and time labels,
 * scores, status, and broadcasting channels.
 */
package com.belbenix.multiplayer.domain.model

/**
 * Scores are kept as strings, and the text status in statusRaw sits beside the typed playStatus.
 */
data class FootballMatch(
    val competition: String,
    val competitionLogoUrl: String?,
    val dateLabel: String,
    val time: String,
    val team1: String,
    val team2: String,
    val team1LogoUrl: String?,
    val team2LogoUrl: String?,
    val score1: String,
    val score2: String,
    val statusRaw: String,
    val playStatus: MatchPlayStatus,
    val channels: List<FootballChannel>
)
