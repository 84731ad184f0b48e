package com.belbenix.multiplayer.data.local.room

import androidx.room.Entity
import androidx.room.PrimaryKey

/** One cached catalog list (categories, channels, movies or series) as the JSON the server sent. */
@Entity(tableName = "catalog_cache")
data class CatalogCacheEntity(
    @PrimaryKey val key: String,
    val payload: String,
    val updatedAt: Long
)
