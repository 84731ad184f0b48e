package com.belbenix.multiplayer.data.local.room

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

@Dao
interface FavoriteDao {
    @Query("SELECT * FROM favorites WHERE profileId = :profileId ORDER BY addedAt DESC")
    fun observe(profileId: String): Flow<List<FavoriteEntity>>

    @Query("SELECT * FROM favorites WHERE profileId = :profileId AND contentType = :contentType ORDER BY addedAt DESC")
    suspend fun list(profileId: String, contentType: String): List<FavoriteEntity>

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insert(entity: FavoriteEntity)

    /** Returns the number of rows removed: 0 when it was not a favorite. */
    @Query("DELETE FROM favorites WHERE profileId = :profileId AND contentType = :contentType AND contentId = :contentId")
    suspend fun delete(profileId: String, contentType: String, contentId: String): Int
}
