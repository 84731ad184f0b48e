/*
 * Request data for playback: the first five fields must be passed, two of them nullable, while
 * resume position defaults to zero and the rest to null.
 */
package com.belbenix.multiplayer.domain.model

data class PlaybackRequest(
    val contentId: String,
    val contentType: ContentType,
    val title: String,
    val streamExtension: String?,
    val directSource: String?,
    val resumePositionMs: Long = 0L,
    val imageUrl: String? = null,
    val parentId: String? = null,
    val seasonNumber: Int? = null,
    val episodeNumber: Int? = null,
    val profileId: String? = null
)
