/*
 * Decodes get_series_info into the series itself, its season list and an episode map. The map's
 * keys are season numbers as strings. Seasons and episodes arrive separately, so a season may list
 * no episodes and episodes may sit under keys that the season list lacks.
 */
package com.belbenix.multiplayer.data.remote.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** get_series_info: the series, its seasons and its episodes keyed by season number. */
@Serializable
data class XtreamSeriesInfoDto(
    val info: XtreamSeriesDto? = null,
    val seasons: List<XtreamSeasonDto> = emptyList(),
    val episodes: Map<String, List<XtreamEpisodeDto>> = emptyMap()
)

/**
 * seasonNumber is 0 when the key is absent, or null under the coercing Json that XtreamApiService
 * uses.
 */
@Serializable
data class XtreamSeasonDto(
    @SerialName("season_number") val seasonNumber: Int = 0,
    val name: String? = null
)

/**
 * episodeNum falls back to 0 the same way, while season stays null when missing.
 */
@Serializable
data class XtreamEpisodeDto(
    val id: String? = null,
    @SerialName("episode_num") val episodeNum: Int = 0,
    val season: Int? = null,
    val title: String? = null,
    @SerialName("container_extension") val containerExtension: String? = null,
    @SerialName("direct_source") val directSource: String? = null,
    val info: XtreamEpisodeInfoDto? = null
)

/**
 * Per-episode extras; each field is null when the server omits it.
 */
@Serializable
data class XtreamEpisodeInfoDto(
    @SerialName("movie_image") val movieImage: String? = null,
    val plot: String? = null,
    val duration: String? = null
)
