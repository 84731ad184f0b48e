package com.belbenix.multiplayer.data.local.room

import androidx.room.Database
import androidx.room.RoomDatabase

@Database(
    entities = [CatalogCacheEntity::class, FavoriteEntity::class, WatchHistoryEntity::class],
    version = 1,
    exportSchema = false
)
abstract class MultiPlayerDatabase : RoomDatabase() {
    abstract fun catalogCacheDao(): CatalogCacheDao
    abstract fun favoriteDao(): FavoriteDao
    abstract fun watchHistoryDao(): WatchHistoryDao
}
