package com.belbenix.multiplayer.domain.model

/** The last position played of one title by the active profile. */
data class WatchHistoryItem(
    val contentId: String,
    val contentType: ContentType,
    val title: String,
    val imageUrl: String?,
    val progressMs: Long,
    val durationMs: Long,
    val updatedAt: Long
)
