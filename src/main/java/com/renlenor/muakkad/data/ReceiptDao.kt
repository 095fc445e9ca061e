/*
 * Reads and updates stored receipts: live lists, search and daily stats, duplicate checks by body
 * hash, paged upload of pending rows, marking them synced, payment reconciliation fields and
 * expiry of synced rows.
 */
package com.renlenor.muakkad.data

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

@Dao
interface ReceiptDao {
    @Query("SELECT * FROM receipts ORDER BY smsTimestamp DESC LIMIT 500")
    fun observeLatest(): Flow<List<ReceiptEntity>>

    /**
     * query is used as a LIKE pattern exactly as given, so callers must supply any % wildcards;
     * amount is compared as text.
     */
    @Query("SELECT * FROM receipts WHERE sender LIKE :query OR amount LIKE :query OR currency LIKE :query ORDER BY smsTimestamp DESC LIMIT 200")
    fun search(query: String): Flow<List<ReceiptEntity>>

    @Query("SELECT EXISTS(SELECT 1 FROM receipts WHERE bodySha256=:hash)")
    suspend fun hasBodyHash(hash: String): Boolean

    /** Cursor for the full backlog upload: rows strictly after
     *  (afterTime, afterId) in the stable order (smsTimestamp ASC, id ASC). */
    @Query("SELECT id, smsTimestamp, bodySha256, currency, numberTokens, parserVersion FROM receipts WHERE syncStatus='pending' AND (smsTimestamp > :afterTime OR (smsTimestamp = :afterTime AND id > :afterId)) ORDER BY smsTimestamp ASC, id ASC LIMIT :limit")
    suspend fun pendingAfter(afterTime: Long, afterId: String, limit: Int = 100): List<PendingReceiptUpload>

    @Query("SELECT EXISTS(SELECT 1 FROM receipts WHERE syncStatus='pending' LIMIT 1)")
    suspend fun hasPending(): Boolean

    /**
     * When the key conflicts, the existing row is kept and the call returns -1 instead of a new
     * row id.
     */
    @Insert(onConflict = OnConflictStrategy.IGNORE)
    suspend fun insert(receipt: ReceiptEntity): Long

    @Query("UPDATE receipts SET syncStatus='synced' WHERE id IN (:ids)")
    suspend fun markSynced(ids: List<String>)

    @Query("UPDATE receipts SET paymentStatus=:status, paymentEvidence=:evidence, paymentRail=:rail, paymentAmount=:amount WHERE id IN (:ids)")
    suspend fun setPaymentStatus(ids: List<String>, status: String, evidence: String, rail: String, amount: Double)

    /**
     * Clears reconciliation on every row. This makes all receipts eligible again for
     * byHashesBetween, which only returns rows whose paymentStatus is NULL.
     */
    @Query("UPDATE receipts SET paymentStatus=NULL, paymentEvidence=NULL, paymentRail=NULL, paymentAmount=NULL")
    suspend fun resetReconciledStatuses()

    /**
     * Returns only unreconciled rows whose hash is in the list; BETWEEN includes both start and
     * end.
     */
    @Query(
        "SELECT id, smsTimestamp, smsDateIso, bodySha256, amount, currency, numberTokens " +
            "FROM receipts WHERE paymentStatus IS NULL AND bodySha256 IN (:hashes) AND smsTimestamp BETWEEN :start AND :end",
    )
    suspend fun byHashesBetween(hashes: List<String>, start: Long, end: Long): List<ReceiptMatchLookup>

    /**
     * Only synced rows expire, so pending rows stay however old they are.
     */
    @Query("DELETE FROM receipts WHERE syncStatus='synced' AND createdAt < :cutoff")
    suspend fun deleteExpired(cutoff: Long)

    /**
     * COALESCE keeps both sums at 0 when no row has an smsTimestamp at or after since.
     */
    @Query("SELECT COUNT(*) AS total, COALESCE(SUM(CASE WHEN paymentStatus IS NULL THEN 1 ELSE 0 END),0) AS unreconciled, COALESCE(SUM(CASE WHEN syncStatus='pending' THEN 1 ELSE 0 END),0) AS pending FROM receipts WHERE smsTimestamp >= :since")
    fun observeDailyStats(since: Long): Flow<DailyReceiptStats>

    @Query("SELECT COUNT(*) FROM receipts WHERE syncStatus='pending'")
    fun observePendingCount(): Flow<Int>
}
