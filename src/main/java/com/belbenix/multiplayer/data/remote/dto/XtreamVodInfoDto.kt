package com.belbenix.multiplayer.data.remote.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

/** get_vod_info: the movie's details (info) and its stream (movie_data). */
@Serializable
data class XtreamVodInfoDto(
    val info: XtreamVodDetailsDto? = null,
    @SerialName("movie_data") val movieData: XtreamVodStreamDto? = null
)

/** backdrop_path is a list of URLs or a single one. */
@Serializable
data class XtreamVodDetailsDto(
    val name: String? = null,
    @SerialName("movie_image") val movieImage: String? = null,
    @SerialName("backdrop_path") val backdropPath: JsonElement? = null,
    val plot: String? = null,
    val cast: String? = null,
    val director: String? = null,
    val genre: String? = null,
    @SerialName("releasedate") val releaseDate: String? = null,
    val year: String? = null,
    val duration: String? = null,
    val rating: String? = null
)
