/*
 * Maps ReceiptEntity rows to and from the SQLite `receipts` table and runs the table's paging,
 * deduplication, reconciliation and retention queries. Writes run through performSuspending as
 * write transactions, and one-shot reads run through it read-only without a transaction. Methods
 * that return a Flow are built with createFlow, which re-runs the query whenever the `receipts`
 * table is reported changed. Every method prepares its statement on the connection given to its
 * block and closes it in a finally. Sync state lives in `synced`: pendingAfter pages through
 * unsynced rows and markSynced sets them to 1. Reconciliation state lives in paymentStatus,
 * matchedEvidence, rail and amount, which setPaymentStatus writes and resetReconciledStatuses
 * clears.
 */
package com.renlenor.muakkad.data

import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.appendPlaceholders
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import kotlinx.coroutines.flow.Flow
import kotlin.reflect.KClass

/**
 * Implements ReceiptDao on top of one RoomDatabase. The database is the only state the methods
 * share, and every statement is opened and closed inside a single call.
 */
@Suppress("CAST_NEVER_SUCCEEDS", "UNCHECKED_CAST", "LocalVariableName")
public class ReceiptDao_Impl(
    __db: RoomDatabase,
) : ReceiptDao {
    /**
     * Passed to every performSuspending and createFlow call, so all reads, writes and change
     * notifications go through this one database.
     */
    private val __db: RoomDatabase

    /**
     * Built once in init and reused by insert, so the INSERT text and the binding order are fixed
     * for the life of this object.
     */
    private val __insertAdapterOfReceiptEntity: EntityInsertAdapter<ReceiptEntity>
    init {
        this.__db = __db
        this.__insertAdapterOfReceiptEntity = object : EntityInsertAdapter<ReceiptEntity>() {
            // The column list order defines the placeholder positions that bind fills, so a column
            // added or moved here must be moved in bind too. OR IGNORE means a row that breaks a
            // uniqueness or key constraint is skipped without an error rather than replacing the
            // stored row.
            protected override fun createQuery(): String = "INSERT OR IGNORE INTO `receipts` (`id`,`rail`,`sender`,`matchedEvidence`,`amount`,`currency`,`receivedAt`,`numberTokens`,`messageBody`,`bodySha256`,`parserVersion`,`synced`,`paymentStatus`,`createdAt`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?)"

            // Fills positions 1 to 14 in the same order as the column list. Nullable properties
            // get bindNull, so SQL NULL is stored rather than a text or number default.
            protected override fun bind(statement: SQLiteStatement, entity: ReceiptEntity) {
                statement.bindText(1, entity.id)
                statement.bindText(2, entity.rail)
                statement.bindText(3, entity.sender)
                val _tmpMatchedEvidence: String? = entity.matchedEvidence
                if (_tmpMatchedEvidence == null) {
                    statement.bindNull(4)
                } else {
                    statement.bindText(4, _tmpMatchedEvidence)
                }
                val _tmpAmount: Double? = entity.amount
                if (_tmpAmount == null) {
                    statement.bindNull(5)
                } else {
                    statement.bindDouble(5, _tmpAmount)
                }
                statement.bindText(6, entity.currency)
                // The entity property smsTimestamp is stored in the column named receivedAt, which
                // is the column all the time-based queries below filter and sort on.
                statement.bindLong(7, entity.smsTimestamp)
                statement.bindText(8, entity.numberTokens)
                statement.bindText(9, entity.messageBody)
                statement.bindText(10, entity.bodySha256)
                // parserVersion is an Int in the entity but is widened to a 64-bit integer for
                // SQLite.
                statement.bindLong(11, entity.parserVersion.toLong())
                // SQLite has no boolean type, so true is stored as 1 and false as 0. The pending
                // queries test `synced = 0`, and reads treat any nonzero value as true.
                val _tmp: Int = if (entity.synced) 1 else 0
                statement.bindLong(12, _tmp.toLong())
                statement.bindText(13, entity.paymentStatus)
                statement.bindLong(14, entity.createdAt)
            }
        }
    }

    /**
     * Runs as a write transaction (not read-only, in a transaction) and returns the id reported by
     * the insert adapter. Because of OR IGNORE, a conflicting receipt leaves the table unchanged
     * instead of failing.
     */
    public override suspend fun insert(receipt: ReceiptEntity): Long = performSuspending(__db, false, true) { _connection ->
        __insertAdapterOfReceiptEntity.insertAndReturnId(_connection, receipt)
    }

    /**
     * Emits the 20 rows with the highest receivedAt, newest first, and emits again after each
     * change to `receipts`. An empty table yields an empty list.
     */
    public override fun observeLatest(): Flow<List<ReceiptEntity>> {
        val _sql: String = "SELECT * FROM receipts ORDER BY receivedAt DESC LIMIT 20"
        return createFlow(__db, false, arrayOf("receipts")) { _connection ->
            val _stmt: SQLiteStatement = _connection.prepare(_sql)
            try {
                // Column positions are looked up by name once per run, before the row loop, so the
                // row loop does not depend on the table's column order. A missing column throws
                // here.
                val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
                val _columnIndexOfRail: Int = getColumnIndexOrThrow(_stmt, "rail")
                val _columnIndexOfSender: Int = getColumnIndexOrThrow(_stmt, "sender")
                val _columnIndexOfMatchedEvidence: Int = getColumnIndexOrThrow(_stmt, "matchedEvidence")
                val _columnIndexOfAmount: Int = getColumnIndexOrThrow(_stmt, "amount")
                val _columnIndexOfCurrency: Int = getColumnIndexOrThrow(_stmt, "currency")
                // The receivedAt column is read back into the smsTimestamp slot, mirroring how
                // bind writes it.
                val _columnIndexOfSmsTimestamp: Int = getColumnIndexOrThrow(_stmt, "receivedAt")
                val _columnIndexOfNumberTokens: Int = getColumnIndexOrThrow(_stmt, "numberTokens")
                val _columnIndexOfMessageBody: Int = getColumnIndexOrThrow(_stmt, "messageBody")
                val _columnIndexOfBodySha256: Int = getColumnIndexOrThrow(_stmt, "bodySha256")
                val _columnIndexOfParserVersion: Int = getColumnIndexOrThrow(_stmt, "parserVersion")
                val _columnIndexOfSynced: Int = getColumnIndexOrThrow(_stmt, "synced")
                val _columnIndexOfPaymentStatus: Int = getColumnIndexOrThrow(_stmt, "paymentStatus")
                val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
                val _result: MutableList<ReceiptEntity> = mutableListOf()
                while (_stmt.step()) {
                    val _item: ReceiptEntity
                    val _tmpId: String
                    _tmpId = _stmt.getText(_columnIndexOfId)
                    val _tmpRail: String
                    _tmpRail = _stmt.getText(_columnIndexOfRail)
                    val _tmpSender: String
                    _tmpSender = _stmt.getText(_columnIndexOfSender)
                    val _tmpMatchedEvidence: String?
                    if (_stmt.isNull(_columnIndexOfMatchedEvidence)) {
                        _tmpMatchedEvidence = null
                    } else {
                        _tmpMatchedEvidence = _stmt.getText(_columnIndexOfMatchedEvidence)
                    }
                    val _tmpAmount: Double?
                    if (_stmt.isNull(_columnIndexOfAmount)) {
                        _tmpAmount = null
                    } else {
                        _tmpAmount = _stmt.getDouble(_columnIndexOfAmount)
                    }
                    val _tmpCurrency: String
                    _tmpCurrency = _stmt.getText(_columnIndexOfCurrency)
                    val _tmpSmsTimestamp: Long
                    _tmpSmsTimestamp = _stmt.getLong(_columnIndexOfSmsTimestamp)
                    val _tmpNumberTokens: String
                    _tmpNumberTokens = _stmt.getText(_columnIndexOfNumberTokens)
                    val _tmpMessageBody: String
                    _tmpMessageBody = _stmt.getText(_columnIndexOfMessageBody)
                    val _tmpBodySha256: String
                    _tmpBodySha256 = _stmt.getText(_columnIndexOfBodySha256)
                    val _tmpParserVersion: Int
                    // Narrowed back from the stored 64-bit value to Int.
                    _tmpParserVersion = _stmt.getLong(_columnIndexOfParserVersion).toInt()
                    val _tmpSynced: Boolean
                    val _tmp: Int
                    _tmp = _stmt.getLong(_columnIndexOfSynced).toInt()
                    // Any nonzero stored value is read as true, not only 1.
                    _tmpSynced = _tmp != 0
                    val _tmpPaymentStatus: String
                    _tmpPaymentStatus = _stmt.getText(_columnIndexOfPaymentStatus)
                    val _tmpCreatedAt: Long
                    _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
                    // The constructor arguments are positional, so their order must follow
                    // ReceiptEntity's parameter order.
                    _item = ReceiptEntity(_tmpId, _tmpRail, _tmpSender, _tmpMatchedEvidence, _tmpAmount, _tmpCurrency, _tmpSmsTimestamp, _tmpNumberTokens, _tmpMessageBody, _tmpBodySha256, _tmpParserVersion, _tmpSynced, _tmpPaymentStatus, _tmpCreatedAt)
                    _result.add(_item)
                }
                _result
            } finally {
                _stmt.close()
            }
        }
    }

    /**
     * Matches matchedEvidence by exact equality, not by prefix or substring, and returns at most
     * the 20 newest matches. Rows whose matchedEvidence is NULL never compare equal to the bound
     * value, so they are never returned.
     */
    public override fun search(query: String): Flow<List<ReceiptEntity>> {
        val _sql: String = "SELECT * FROM receipts WHERE matchedEvidence = ? ORDER BY receivedAt DESC LIMIT 20"
        return createFlow(__db, false, arrayOf("receipts")) { _connection ->
            val _stmt: SQLiteStatement = _connection.prepare(_sql)
            try {
                // Binds the single placeholder before the statement is stepped. Binding after the
                // first step would not change the rows already being read.
                var _argIndex: Int = 1
                _stmt.bindText(_argIndex, query)
                val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
                val _columnIndexOfRail: Int = getColumnIndexOrThrow(_stmt, "rail")
                val _columnIndexOfSender: Int = getColumnIndexOrThrow(_stmt, "sender")
                val _columnIndexOfMatchedEvidence: Int = getColumnIndexOrThrow(_stmt, "matchedEvidence")
                val _columnIndexOfAmount: Int = getColumnIndexOrThrow(_stmt, "amount")
                val _columnIndexOfCurrency: Int = getColumnIndexOrThrow(_stmt, "currency")
                val _columnIndexOfSmsTimestamp: Int = getColumnIndexOrThrow(_stmt, "receivedAt")
                val _columnIndexOfNumberTokens: Int = getColumnIndexOrThrow(_stmt, "numberTokens")
                val _columnIndexOfMessageBody: Int = getColumnIndexOrThrow(_stmt, "messageBody")
                val _columnIndexOfBodySha256: Int = getColumnIndexOrThrow(_stmt, "bodySha256")
                val _columnIndexOfParserVersion: Int = getColumnIndexOrThrow(_stmt, "parserVersion")
                val _columnIndexOfSynced: Int = getColumnIndexOrThrow(_stmt, "synced")
                val _columnIndexOfPaymentStatus: Int = getColumnIndexOrThrow(_stmt, "paymentStatus")
                val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
                val _result: MutableList<ReceiptEntity> = mutableListOf()
                while (_stmt.step()) {
                    val _item: ReceiptEntity
                    val _tmpId: String
                    _tmpId = _stmt.getText(_columnIndexOfId)
                    val _tmpRail: String
                    _tmpRail = _stmt.getText(_columnIndexOfRail)
                    val _tmpSender: String
                    _tmpSender = _stmt.getText(_columnIndexOfSender)
                    val _tmpMatchedEvidence: String?
                    if (_stmt.isNull(_columnIndexOfMatchedEvidence)) {
                        _tmpMatchedEvidence = null
                    } else {
                        _tmpMatchedEvidence = _stmt.getText(_columnIndexOfMatchedEvidence)
                    }
                    val _tmpAmount: Double?
                    if (_stmt.isNull(_columnIndexOfAmount)) {
                        _tmpAmount = null
                    } else {
                        _tmpAmount = _stmt.getDouble(_columnIndexOfAmount)
                    }
                    val _tmpCurrency: String
                    _tmpCurrency = _stmt.getText(_columnIndexOfCurrency)
                    val _tmpSmsTimestamp: Long
                    _tmpSmsTimestamp = _stmt.getLong(_columnIndexOfSmsTimestamp)
                    val _tmpNumberTokens: String
                    _tmpNumberTokens = _stmt.getText(_columnIndexOfNumberTokens)
                    val _tmpMessageBody: String
                    _tmpMessageBody = _stmt.getText(_columnIndexOfMessageBody)
                    val _tmpBodySha256: String
                    _tmpBodySha256 = _stmt.getText(_columnIndexOfBodySha256)
                    val _tmpParserVersion: Int
                    _tmpParserVersion = _stmt.getLong(_columnIndexOfParserVersion).toInt()
                    val _tmpSynced: Boolean
                    val _tmp: Int
                    _tmp = _stmt.getLong(_columnIndexOfSynced).toInt()
                    _tmpSynced = _tmp != 0
                    val _tmpPaymentStatus: String
                    _tmpPaymentStatus = _stmt.getText(_columnIndexOfPaymentStatus)
                    val _tmpCreatedAt: Long
                    _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
                    _item = ReceiptEntity(_tmpId, _tmpRail, _tmpSender, _tmpMatchedEvidence, _tmpAmount, _tmpCurrency, _tmpSmsTimestamp, _tmpNumberTokens, _tmpMessageBody, _tmpBodySha256, _tmpParserVersion, _tmpSynced, _tmpPaymentStatus, _tmpCreatedAt)
                    _result.add(_item)
                }
                _result
            } finally {
                _stmt.close()
            }
        }
    }

    /**
     * One-shot read that reports whether at least one row still has synced = 0.
     */
    public override suspend fun hasPending(): Boolean {
        val _sql: String = "SELECT EXISTS(SELECT 1 FROM receipts WHERE synced = 0)"
        return performSuspending(__db, true, false) { _connection ->
            val _stmt: SQLiteStatement = _connection.prepare(_sql)
            try {
                val _result: Boolean
                // EXISTS always yields exactly one row holding 0 or 1, so the false branch is only
                // a fallback.
                if (_stmt.step()) {
                    val _tmp: Int
                    _tmp = _stmt.getLong(0).toInt()
                    _result = _tmp != 0
                } else {
                    _result = false
                }
                _result
            } finally {
                _stmt.close()
            }
        }
    }

    /**
     * Keyset paging over unsynced rows, ordered by the pair (receivedAt, id). The caller passes
     * the pair from the last row of the previous page to get the next page.
     */
    public override suspend fun pendingAfter(
        afterTime: Long,
        afterId: String,
        limit: Int,
    ): List<PendingReceiptUpload> {
        // Worked example with afterTime = 100 and afterId = "b": the row (100, "c") passes because
        // its time is equal and its id is greater, and (101, "a") passes because its time is
        // later. The row (100, "a") is excluded. The ORDER BY uses the same pair as the WHERE
        // clause, so pages neither overlap nor skip rows. In SQLite a negative LIMIT means no
        // limit.
        val _sql: String =
            "SELECT id, receivedAt, bodySha256, currency, numberTokens, parserVersion FROM receipts WHERE synced = 0 AND (receivedAt > ? OR (receivedAt = ? AND id > ?)) ORDER BY receivedAt, id LIMIT ?"
        return performSuspending(__db, true, false) { _connection ->
            val _stmt: SQLiteStatement = _connection.prepare(_sql)
            try {
                var _argIndex: Int = 1
                // afterTime is bound twice because the query uses it both in the strict comparison
                // and in the tie-break comparison.
                _stmt.bindLong(_argIndex, afterTime)
                _argIndex = 2
                _stmt.bindLong(_argIndex, afterTime)
                _argIndex = 3
                _stmt.bindText(_argIndex, afterId)
                _argIndex = 4
                _stmt.bindLong(_argIndex, limit.toLong())
                val _result: MutableList<PendingReceiptUpload> = mutableListOf()
                while (_stmt.step()) {
                    val _item: PendingReceiptUpload
                    val _tmpId: String
                    // Values are read by position 0 to 5, which depends on the order of the SELECT
                    // list rather than on column names.
                    _tmpId = _stmt.getText(0)
                    val _tmpReceivedAt: Long
                    _tmpReceivedAt = _stmt.getLong(1)
                    val _tmpBodySha256: String
                    _tmpBodySha256 = _stmt.getText(2)
                    val _tmpCurrency: String
                    _tmpCurrency = _stmt.getText(3)
                    val _tmpNumberTokens: String
                    _tmpNumberTokens = _stmt.getText(4)
                    val _tmpParserVersion: Int
                    _tmpParserVersion = _stmt.getLong(5).toInt()
                    _item = PendingReceiptUpload(_tmpId, _tmpReceivedAt, _tmpBodySha256, _tmpCurrency, _tmpNumberTokens, _tmpParserVersion)
                    _result.add(_item)
                }
                _result
            } finally {
                _stmt.close()
            }
        }
    }

    /**
     * Checks whether any stored row has the given bodySha256, which lets a caller detect a message
     * body that was already stored before inserting it again.
     */
    public override suspend fun hasBodyHash(hash: String): Boolean {
        val _sql: String = "SELECT EXISTS(SELECT 1 FROM receipts WHERE bodySha256 = ?)"
        return performSuspending(__db, true, false) { _connection ->
            val _stmt: SQLiteStatement = _connection.prepare(_sql)
            try {
                var _argIndex: Int = 1
                _stmt.bindText(_argIndex, hash)
                val _result: Boolean
                if (_stmt.step()) {
                    val _tmp: Int
                    _tmp = _stmt.getLong(0).toInt()
                    _result = _tmp != 0
                } else {
                    _result = false
                }
                _result
            } finally {
                _stmt.close()
            }
        }
    }

    /**
     * Emits the number of unsynced rows and re-emits after each change to `receipts`. COUNT always
     * returns one row, so an empty table gives 0. The 64-bit count is narrowed to Int.
     */
    public override fun observePendingCount(): Flow<Int> {
        val _sql: String = "SELECT COUNT(*) FROM receipts WHERE synced = 0"
        return createFlow(__db, false, arrayOf("receipts")) { _connection ->
            val _stmt: SQLiteStatement = _connection.prepare(_sql)
            try {
                val _result: Int
                if (_stmt.step()) {
                    val _tmp: Int
                    _tmp = _stmt.getLong(0).toInt()
                    _result = _tmp
                } else {
                    _result = 0
                }
                _result
            } finally {
                _stmt.close()
            }
        }
    }

    /**
     * Aggregates the rows with receivedAt >= since that carry matchedEvidence. Rows that
     * resetReconciledStatuses has cleared, or that setPaymentStatus has never touched, do not
     * count.
     */
    public override fun observeDailyStats(since: Long): Flow<DailyReceiptStats> {
        // Each COUNT(CASE ... THEN 1 END) counts only matching rows, because the CASE yields NULL
        // otherwise and COUNT skips NULL. SUM over no rows is NULL, so COALESCE turns it into 0.
        // Worked example: rows confirmed with amount 12.5, confirmed with amount NULL, and
        // rejected give confirmed = 2, amount = 12.5, manualReview = 0 and rejected = 1.
        val _sql: String =
            "SELECT\n   COUNT(CASE WHEN paymentStatus = 'confirmed' THEN 1 END) AS confirmed,\n   COALESCE(SUM(CASE WHEN paymentStatus = 'confirmed' THEN amount ELSE 0 END), 0) AS amount,\n   COUNT(CASE WHEN paymentStatus = 'manual_review' THEN 1 END) AS manualReview,\n   COUNT(CASE WHEN paymentStatus = 'rejected' THEN 1 END) AS rejected\n   FROM receipts WHERE receivedAt >= ? AND matchedEvidence IS NOT NULL"
        return createFlow(__db, false, arrayOf("receipts")) { _connection ->
            val _stmt: SQLiteStatement = _connection.prepare(_sql)
            try {
                var _argIndex: Int = 1
                _stmt.bindLong(_argIndex, since)
                val _result: DailyReceiptStats
                // An aggregate query without GROUP BY always returns exactly one row, so the error
                // branch below is not reached when the query runs normally.
                if (_stmt.step()) {
                    val _tmpConfirmed: Int
                    _tmpConfirmed = _stmt.getLong(0).toInt()
                    val _tmpAmount: Double
                    _tmpAmount = _stmt.getDouble(1)
                    val _tmpManualReview: Int
                    _tmpManualReview = _stmt.getLong(2).toInt()
                    val _tmpRejected: Int
                    _tmpRejected = _stmt.getLong(3).toInt()
                    _result = DailyReceiptStats(_tmpConfirmed, _tmpAmount, _tmpManualReview, _tmpRejected)
                } else {
                    error("The query result was empty, but expected a single row to return a NON-NULL object of type 'com.renlenor.muakkad.`data`.DailyReceiptStats'.")
                }
                _result
            } finally {
                _stmt.close()
            }
        }
    }

    /**
     * Looks up rows whose bodySha256 is in hashes and whose receivedAt lies in the closed range
     * from start to end. BETWEEN includes both ends.
     */
    public override suspend fun byHashesBetween(
        hashes: List<String>,
        start: Long,
        end: Long,
    ): List<ReceiptMatchLookup> {
        val _stringBuilder: StringBuilder = StringBuilder()
        // The SQL is assembled per call because the number of IN placeholders depends on the size
        // of the list. An empty list yields `IN ()`, which SQLite accepts and which matches no
        // rows.
        _stringBuilder.append("SELECT id, bodySha256, receivedAt FROM receipts WHERE receivedAt BETWEEN ? AND ? AND bodySha256 IN (")
        val _inputSize: Int = hashes.size
        appendPlaceholders(_stringBuilder, _inputSize)
        _stringBuilder.append(")")
        val _sql: String = _stringBuilder.toString()
        return performSuspending(__db, true, false) { _connection ->
            val _stmt: SQLiteStatement = _connection.prepare(_sql)
            try {
                // The range takes positions 1 and 2, and the hashes follow from position 3. For
                // example, with three hashes they are bound at positions 3, 4 and 5, matching the
                // three placeholders.
                var _argIndex: Int = 1
                _stmt.bindLong(_argIndex, start)
                _argIndex = 2
                _stmt.bindLong(_argIndex, end)
                _argIndex = 3
                for (_item: String in hashes) {
                    _stmt.bindText(_argIndex, _item)
                    _argIndex++
                }
                val _result: MutableList<ReceiptMatchLookup> = mutableListOf()
                while (_stmt.step()) {
                    val _item_1: ReceiptMatchLookup
                    val _tmpId: String
                    _tmpId = _stmt.getText(0)
                    val _tmpBodySha256: String
                    _tmpBodySha256 = _stmt.getText(1)
                    val _tmpReceivedAt: Long
                    _tmpReceivedAt = _stmt.getLong(2)
                    _item_1 = ReceiptMatchLookup(_tmpId, _tmpBodySha256, _tmpReceivedAt)
                    _result.add(_item_1)
                }
                _result
            } finally {
                _stmt.close()
            }
        }
    }

    /**
     * In one write transaction, sets synced to 1 and replaces numberTokens with an empty string
     * for every listed id. Ids that are not in the table are skipped without error.
     */
    public override suspend fun markSynced(ids: List<String>) {
        val _stringBuilder: StringBuilder = StringBuilder()
        // Clearing numberTokens here means a synced row no longer holds that data, and
        // pendingAfter stops returning the row because it only selects synced = 0.
        _stringBuilder.append("UPDATE receipts SET synced = 1, numberTokens = '' WHERE id IN (")
        val _inputSize: Int = ids.size
        appendPlaceholders(_stringBuilder, _inputSize)
        _stringBuilder.append(")")
        val _sql: String = _stringBuilder.toString()
        return performSuspending(__db, false, true) { _connection ->
            val _stmt: SQLiteStatement = _connection.prepare(_sql)
            try {
                var _argIndex: Int = 1
                for (_item: String in ids) {
                    _stmt.bindText(_argIndex, _item)
                    _argIndex++
                }
                // A single step executes the UPDATE, since an UPDATE returns no rows to iterate.
                _stmt.step()
            } finally {
                _stmt.close()
            }
        }
    }

    /**
     * Deletes rows whose receivedAt is strictly before cutoff. A row stamped exactly at cutoff is
     * kept.
     */
    public override suspend fun deleteExpired(cutoff: Long) {
        val _sql: String = "DELETE FROM receipts WHERE receivedAt < ?"
        return performSuspending(__db, false, true) { _connection ->
            val _stmt: SQLiteStatement = _connection.prepare(_sql)
            try {
                var _argIndex: Int = 1
                _stmt.bindLong(_argIndex, cutoff)
                _stmt.step()
            } finally {
                _stmt.close()
            }
        }
    }

    /**
     * Returns every reconciled row, meaning a row with non-null matchedEvidence, to paymentStatus
     * 'pending' with no evidence, no amount and rail 'payment'. Rows that never had evidence keep
     * their current values.
     */
    public override suspend fun resetReconciledStatuses() {
        val _sql: String =
            "UPDATE receipts SET paymentStatus = 'pending', matchedEvidence = NULL, amount = NULL, rail = 'payment' WHERE matchedEvidence IS NOT NULL"
        return performSuspending(__db, false, true) { _connection ->
            val _stmt: SQLiteStatement = _connection.prepare(_sql)
            try {
                _stmt.step()
            } finally {
                _stmt.close()
            }
        }
    }

    /**
     * Writes the same status, evidence, rail and amount to every listed id in one statement and
     * one write transaction.
     */
    public override suspend fun setPaymentStatus(
        ids: List<String>,
        status: String,
        evidence: String,
        rail: String,
        amount: Double,
    ) {
        val _stringBuilder: StringBuilder = StringBuilder()
        _stringBuilder.append("UPDATE receipts SET paymentStatus = ?, matchedEvidence = ?, rail = ?, amount = ? WHERE id IN (")
        val _inputSize: Int = ids.size
        appendPlaceholders(_stringBuilder, _inputSize)
        _stringBuilder.append(")")
        val _sql: String = _stringBuilder.toString()
        return performSuspending(__db, false, true) { _connection ->
            val _stmt: SQLiteStatement = _connection.prepare(_sql)
            try {
                // The four shared values take positions 1 to 4, and the ids take the positions
                // after them. For example, two ids are bound at positions 5 and 6.
                var _argIndex: Int = 1
                _stmt.bindText(_argIndex, status)
                _argIndex = 2
                _stmt.bindText(_argIndex, evidence)
                _argIndex = 3
                _stmt.bindText(_argIndex, rail)
                _argIndex = 4
                _stmt.bindDouble(_argIndex, amount)
                _argIndex = 5
                for (_item: String in ids) {
                    _stmt.bindText(_argIndex, _item)
                    _argIndex++
                }
                _stmt.step()
            } finally {
                _stmt.close()
            }
        }
    }

    public companion object {
        /**
         * Returns an empty list because every column maps directly to text, integer or real
         * values, so no type converters are involved.
         */
        public fun getRequiredConverters(): List<KClass<*>> = emptyList()
    }
}
