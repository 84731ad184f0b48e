package com.belbenix.multiplayer.domain.model

/**
 * A VOD title. The optional details are null when the server leaves them out; the watch fields
 * come from the local watch history (0 when never played).
 */
data class Movie(
    val id: String,
    val name: String,
    val posterUrl: String?,
    val backdropUrl: String? = null,
    val year: String? = null,
    val duration: String? = null,
    val genre: String? = null,
    val rating: String? = null,
    val director: String? = null,
    val cast: String? = null,
    val plot: String? = null,
    val containerExtension: String? = null,
    val directSource: String? = null,
    val watchProgressMs: Long = 0L,
    val watchDurationMs: Long = 0L,
    val isFavorite: Boolean = false
)
