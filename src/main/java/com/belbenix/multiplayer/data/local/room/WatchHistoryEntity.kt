package com.belbenix.multiplayer.data.local.room

import androidx.room.Entity

/** The last position played of one title by one profile; contentType is the ContentType name. */
@Entity(tableName = "watch_history", primaryKeys = ["profileId", "contentType", "contentId"])
data class WatchHistoryEntity(
    val profileId: String,
    val contentType: String,
    val contentId: String,
    val title: String,
    val imageUrl: String?,
    val progressMs: Long,
    val durationMs: Long,
    val updatedAt: Long
)
