package com.belbenix.multiplayer.data.remote.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

/** One series of get_series; also the `info` of get_series_info. */
@Serializable
data class XtreamSeriesDto(
    @SerialName("series_id") val seriesId: String? = null,
    val name: String? = null,
    val cover: String? = null,
    @SerialName("backdrop_path") val backdropPath: JsonElement? = null,
    val plot: String? = null,
    val cast: String? = null,
    val genre: String? = null,
    val rating: String? = null,
    val releaseDate: String? = null,
    val year: String? = null,
    @SerialName("last_modified") val lastModified: String? = null,
    @SerialName("category_id") val categoryId: String? = null
)
