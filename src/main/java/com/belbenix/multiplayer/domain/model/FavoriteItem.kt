/*
 * Describes one favorite entry, keyed by contentId and contentType, with its title, optional
 * image, and addedAt time.
 */
package com.belbenix.multiplayer.domain.model

data class FavoriteItem(
    val contentId: String,
    val contentType: ContentType,
    val title: String,
    val imageUrl: String?,
    val addedAt: Long
)
