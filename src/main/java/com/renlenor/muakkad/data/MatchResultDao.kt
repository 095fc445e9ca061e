/*
 * Room data access for match_results: inserts rows, exposes live confirmed totals and status
 * counts above an id cutoff, and bulk-updates server status.
 */
package com.renlenor.muakkad.data

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

@Dao
interface MatchResultDao {
    /**
     * REPLACE removes any conflicting row before inserting; the returned Long is the new row id.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insert(value: MatchResultEntity): Long

    /**
     * COALESCE yields 0.0 when the table is empty; rows with id at or below since count as zero.
     */
    @Query("""
        SELECT
            COALESCE(SUM(CASE WHEN status = 'confirmed' AND id > :since THEN amountSar ELSE 0.0 END), 0.0)
        FROM match_results
    """)
    fun observeAmountSince(since: Long): Flow<Double>

    @Query("""
        SELECT COUNT(CASE WHEN status = 'confirmed' AND id > :since THEN 1 END)
        FROM match_results
    """)
    fun observeConfirmedSince(since: Long): Flow<Int>

    @Query("""
        SELECT COUNT(CASE WHEN status = 'rejected' AND id > :since THEN 1 END)
        FROM match_results
    """)
    fun observeRejectedSince(since: Long): Flow<Int>

    @Query("""
        SELECT COUNT(CASE WHEN status = 'manualReview' AND id > :since THEN 1 END)
        FROM match_results
    """)
    fun observeManualReviewSince(since: Long): Flow<Int>

    @Query("UPDATE match_results SET serverStatus = :status WHERE requestId IN (:requestIds)")
    suspend fun setServerStatuses(requestIds: List<String>, status: String)
}
