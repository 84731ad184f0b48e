package com.belbenix.multiplayer.data.local.room

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

@Dao
interface WatchHistoryDao {
    /** Most recently played first. */
    @Query("SELECT * FROM watch_history WHERE profileId = :profileId AND contentType = :contentType ORDER BY updatedAt DESC")
    fun observe(profileId: String, contentType: String): Flow<List<WatchHistoryEntity>>

    @Query("SELECT * FROM watch_history WHERE profileId = :profileId AND contentType = :contentType ORDER BY updatedAt DESC")
    suspend fun list(profileId: String, contentType: String): List<WatchHistoryEntity>

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun put(entity: WatchHistoryEntity)

    @Query("DELETE FROM watch_history WHERE profileId = :profileId")
    suspend fun clear(profileId: String)
}
