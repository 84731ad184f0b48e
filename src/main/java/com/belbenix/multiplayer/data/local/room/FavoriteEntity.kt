package com.belbenix.multiplayer.data.local.room

import androidx.room.Entity

/** A favorite of one profile; contentType is the ContentType name. */
@Entity(tableName = "favorites", primaryKeys = ["profileId", "contentType", "contentId"])
data class FavoriteEntity(
    val profileId: String,
    val contentType: String,
    val contentId: String,
    val title: String,
    val imageUrl: String?,
    val addedAt: Long
)
