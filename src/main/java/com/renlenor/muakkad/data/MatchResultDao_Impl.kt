/*
 * Persists match results and exposes live aggregates over the match_results table. Each insert
 * goes through one insert adapter built in init, whose bind fills the nine placeholders in column
 * order. Every observe method returns a Flow from createFlow keyed on match_results, so its query
 * runs again whenever Room sees that table change and the new count or sum is emitted.
 * setServerStatuses builds its IN list at call time with one placeholder per request id, then
 * binds the status before the ids.
 */
package com.renlenor.muakkad.`data`

import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.appendPlaceholders
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import kotlin.reflect.KClass
import kotlinx.coroutines.flow.Flow

@Suppress("ktlint", "LocalVariableName", "StringLiteralDuplication", "UNCHECKED_CAST")
public class MatchResultDao_Impl(
  __db: RoomDatabase,
) : MatchResultDao {
  private val __db: RoomDatabase

  private val __insertAdapterOfMatchResultEntity: EntityInsertAdapter<MatchResultEntity>
  init {
    this.__db = __db
    this.__insertAdapterOfMatchResultEntity = object : EntityInsertAdapter<MatchResultEntity>() {
      // OR REPLACE deletes a row that conflicts on requestId or receiptSha256 and stores the new
      // one, so a later result for the same request replaces the first; insertAndReturnId returns
      // the new row id.
      protected override fun createQuery(): String = "INSERT OR REPLACE INTO `match_results` (`requestId`,`localResultId`,`decision`,`receiptSha256`,`receiptReceivedAt`,`amount`,`parserVersion`,`synced`,`createdAt`) VALUES (?,?,?,?,?,?,?,?,?)"

      // Indexes follow the column order in createQuery, so adding or moving a column means
      // changing both places together.
      protected override fun bind(statement: SQLiteStatement, entity: MatchResultEntity) {
        statement.bindText(1, entity.requestId)
        statement.bindText(2, entity.localResultId)
        statement.bindText(3, entity.decision)
        val _tmpReceiptSha256: String? = entity.receiptSha256
        // receiptSha256 and receiptReceivedAt are nullable, so a missing value is written as SQL
        // NULL rather than as text or a number.
        if (_tmpReceiptSha256 == null) {
          statement.bindNull(4)
        } else {
          statement.bindText(4, _tmpReceiptSha256)
        }
        val _tmpReceiptReceivedAt: Long? = entity.receiptReceivedAt
        if (_tmpReceiptReceivedAt == null) {
          statement.bindNull(5)
        } else {
          statement.bindLong(5, _tmpReceiptReceivedAt)
        }
        statement.bindDouble(6, entity.amount)
        statement.bindLong(7, entity.parserVersion.toLong())
        // synced is stored as 1 or 0, and the synced=1 filters in the observe queries rely on this
        // encoding.
        val _tmp: Int = if (entity.synced) 1 else 0
        statement.bindLong(8, _tmp.toLong())
        statement.bindLong(9, entity.createdAt)
      }
    }
  }

  /**
   * Runs as a write inside a transaction and returns the row id that insertAndReturnId reports.
   */
  public override suspend fun insert(value: MatchResultEntity): Long = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfMatchResultEntity.insertAndReturnId(_connection, value)
  }

  public override fun observeConfirmedSince(since: Long): Flow<Int> {
    // since is inclusive: with since=1000, a row created at 1000 counts and one created at 999
    // does not. Only rows that are both synced and confirmed count.
    val _sql: String = "SELECT COUNT(*) FROM match_results WHERE synced=1 AND decision='confirmed' AND createdAt>=?"
    return createFlow(__db, false, arrayOf("match_results")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, since)
        val _result: Int
        // COUNT(*) always yields exactly one row, so an empty table still steps into this branch
        // with 0; the else branch is only a fallback.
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

  public override fun observeAmountSince(since: Long): Flow<Double> {
    // COALESCE turns the NULL that SUM gives over no matching rows into 0, so an empty period
    // emits 0.0.
    val _sql: String = "SELECT COALESCE(SUM(amount),0) FROM match_results WHERE synced=1 AND decision='confirmed' AND createdAt>=?"
    return createFlow(__db, false, arrayOf("match_results")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, since)
        val _result: Double
        if (_stmt.step()) {
          val _tmp: Double
          _tmp = _stmt.getDouble(0)
          _result = _tmp
        } else {
          _result = 0.0
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override fun observeManualReviewSince(since: Long): Flow<Int> {
    // Unlike the confirmed queries, there is no synced filter here, so unsynced rows count too.
    val _sql: String = "SELECT COUNT(*) FROM match_results WHERE decision='manual_review' AND createdAt>=?"
    return createFlow(__db, false, arrayOf("match_results")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, since)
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

  public override fun observeRejectedSince(since: Long): Flow<Int> {
    // Also ignores synced and counts every rejected row created at or after since.
    val _sql: String = "SELECT COUNT(*) FROM match_results WHERE decision='rejected' AND createdAt>=?"
    return createFlow(__db, false, arrayOf("match_results")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, since)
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

  public override suspend fun setServerStatuses(
    requestIds: List<String>,
    status: String,
  ) {
    // The SQL is built per call because the placeholder count depends on requestIds.size; three
    // ids give "IN (?,?,?)".
    val _stringBuilder: StringBuilder = StringBuilder()
    _stringBuilder.append("UPDATE match_results SET decision=?, synced=1 WHERE requestId IN (")
    val _inputSize: Int = requestIds.size
    appendPlaceholders(_stringBuilder, _inputSize)
    _stringBuilder.append(")")
    val _sql: String = _stringBuilder.toString()
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, status)
        // Slot 1 holds status, so the ids take slots 2 onward; three ids bind at 2, 3 and 4.
        _argIndex = 2
        for (_item: String in requestIds) {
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
     * Returns an empty list because every entity column binds directly as text, integer or real.
     */
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
