package com.belbenix.multiplayer.data.local.room

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

@Dao
interface CatalogCacheDao {
    @Query("SELECT * FROM catalog_cache WHERE `key` = :key")
    suspend fun get(key: String): CatalogCacheEntity?

    @Query("SELECT COUNT(*) FROM catalog_cache WHERE `key` IN (:keys)")
    suspend fun count(keys: List<String>): Int

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun put(entity: CatalogCacheEntity)

    /** Drops the whole cache, as when the account or the DNS changes. */
    @Query("DELETE FROM catalog_cache")
    suspend fun clearAll()
}
