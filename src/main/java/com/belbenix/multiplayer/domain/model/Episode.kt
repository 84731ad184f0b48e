/*
 * Holds one episode of a series: its place by season and episode number, display details, media
 * source, and watch position.
 */
package com.belbenix.multiplayer.domain.model

/**
 * Watch progress and duration both default to 0 ms.
 */
data class Episode(
    val id: String,
    val seriesId: String,
    val seasonNumber: Int,
    val episodeNumber: Int,
    val title: String,
    val plot: String?,
    val imageUrl: String?,
    val duration: String?,
    val containerExtension: String?,
    val directSource: String?,
    val watchProgressMs: Long = 0L,
    val watchDurationMs: Long = 0L
)
