package com.belbenix.multiplayer.domain.model

/** A series; the optional details are null when the server leaves them out. */
data class SeriesItem(
    val id: String,
    val name: String,
    val posterUrl: String?,
    val backdropUrl: String? = null,
    val year: String? = null,
    val genre: String? = null,
    val rating: String? = null,
    val cast: String? = null,
    val plot: String? = null,
    val isFavorite: Boolean = false
)
