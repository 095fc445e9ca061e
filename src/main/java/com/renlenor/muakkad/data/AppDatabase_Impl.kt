/*
 * Implements the Room database over two tables, receipts and match_results, at schema version 12.
 * Room drives the open delegate when the file is opened: createAllTables runs on a new file,
 * onPreMigrate runs before any migration, onValidateSchema checks that the tables on disk have the
 * expected shape, and onOpen starts invalidation tracking. The invalidation tracker,
 * clearAllTables and the schema checks each list the same two tables, so adding a table means
 * updating every one of them. The DAO implementations are built on first use and then shared for
 * the life of this database object.
 */
package com.renlenor.muakkad.data

import androidx.room.InvalidationTracker
import androidx.room.RoomDatabase
import androidx.room.RoomOpenDelegate
import androidx.room.migration.AutoMigrationSpec
import androidx.room.migration.Migration
import androidx.room.util.dropFtsSyncTriggers
import androidx.room.util.TableInfo
import androidx.room.util.TableInfo.Companion.read
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.execSQL
import kotlin.reflect.KClass

public class AppDatabase_Impl : AppDatabase() {
  /**
   * Built on the first call to receipts() and reused after that; Kotlin's default lazy mode is
   * synchronized, so concurrent first calls still get a single instance.
   */
  private val _receiptDao: Lazy<ReceiptDao> = lazy {
    ReceiptDao_Impl(this)
  }

  private val _matchResultDao: Lazy<MatchResultDao> = lazy {
    MatchResultDao_Impl(this)
  }

  override fun createOpenDelegate(): RoomOpenDelegate {
    // The first hash must equal the one that createAllTables writes into room_master_table,
    // because Room compares the stored hash with this one on open to decide whether the schema
    // matches.
    val _openDelegate: RoomOpenDelegate = object : RoomOpenDelegate(12,
        "895739d212908a6dc63e2e47418ebc40", "dbfc7f613bd6eb7c81c45426ac337d6d") {
      public override fun createAllTables(connection: SQLiteConnection) {
        // numberTokens and paymentStatus have SQL defaults ('' and 'pending'), and
        // onValidateSchema expects the same default text, so a default changed here but not there
        // makes validation fail.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `receipts` (`id` TEXT NOT NULL, `rail` TEXT NOT NULL, `sender` TEXT NOT NULL, `matchedEvidence` TEXT, `amount` REAL, `currency` TEXT NOT NULL, `receivedAt` INTEGER NOT NULL, `numberTokens` TEXT NOT NULL DEFAULT '', `messageBody` TEXT NOT NULL, `bodySha256` TEXT NOT NULL, `parserVersion` INTEGER NOT NULL, `synced` INTEGER NOT NULL, `paymentStatus` TEXT NOT NULL DEFAULT 'pending', `createdAt` INTEGER NOT NULL, PRIMARY KEY(`id`))")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_receipts_receivedAt` ON `receipts` (`receivedAt`)")
        // This index is not unique, so the table itself accepts several receipts with the same
        // body hash.
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_receipts_bodySha256` ON `receipts` (`bodySha256`)")
        connection.execSQL("CREATE TABLE IF NOT EXISTS `match_results` (`requestId` TEXT NOT NULL, `localResultId` TEXT NOT NULL, `decision` TEXT NOT NULL, `receiptSha256` TEXT, `receiptReceivedAt` INTEGER, `amount` REAL NOT NULL, `parserVersion` INTEGER NOT NULL, `synced` INTEGER NOT NULL, `createdAt` INTEGER NOT NULL, PRIMARY KEY(`requestId`))")
        // Unique, so a second row with the same localResultId is refused by SQLite unless the
        // insert's conflict clause says otherwise.
        connection.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_match_results_localResultId` ON `match_results` (`localResultId`)")
        // receiptSha256 is nullable, and SQLite treats NULLs as distinct in a unique index, so any
        // number of rows may have no receipt hash while each non-null hash can appear only once.
        connection.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_match_results_receiptSha256` ON `match_results` (`receiptSha256`)")
        connection.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)")
        // INSERT OR REPLACE on a fixed id keeps exactly one hash row, even if this block runs
        // again.
        connection.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '895739d212908a6dc63e2e47418ebc40')")
      }

      // Only the two entity tables are dropped; room_master_table stays, and createAllTables
      // overwrites its hash row.
      public override fun dropAllTables(connection: SQLiteConnection) {
        connection.execSQL("DROP TABLE IF EXISTS `receipts`")
        connection.execSQL("DROP TABLE IF EXISTS `match_results`")
      }

      public override fun onOpen(connection: SQLiteConnection) {
        // Lets the invalidation tracker set itself up on this connection, so that writes to the
        // tracked tables reach observers.
        internalInitInvalidationTracker(connection)
      }

      public override fun onPreMigrate(connection: SQLiteConnection) {
        dropFtsSyncTriggers(connection)
      }

      public override fun onCreate(connection: SQLiteConnection) {
      }

      public override fun onPostMigrate(connection: SQLiteConnection) {
      }

      // Builds the expected TableInfo for each table and compares it with what read() finds on the
      // connection. The first mismatch returns a failed result whose message shows both shapes.
      // Success is returned only after both tables match.
      public override fun onValidateSchema(connection: SQLiteConnection): RoomOpenDelegate.ValidationResult {
        val _columnsReceipts: MutableMap<String, TableInfo.Column> = LinkedHashMap()
        // The fourth argument is the column's position in the primary key: 1 makes id the only key
        // column, and 0 means the column is not part of the key.
        _columnsReceipts.put("id", TableInfo.Column("id", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsReceipts.put("rail", TableInfo.Column("rail", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsReceipts.put("sender", TableInfo.Column("sender", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsReceipts.put("matchedEvidence", TableInfo.Column("matchedEvidence", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsReceipts.put("amount", TableInfo.Column("amount", "REAL", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsReceipts.put("currency", TableInfo.Column("currency", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsReceipts.put("receivedAt", TableInfo.Column("receivedAt", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        // Defaults are stored as SQL text with their quotes, so "''" matches the DEFAULT '' clause
        // in createAllTables.
        _columnsReceipts.put("numberTokens", TableInfo.Column("numberTokens", "TEXT", true, 0, "''", TableInfo.CREATED_FROM_ENTITY))
        _columnsReceipts.put("messageBody", TableInfo.Column("messageBody", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsReceipts.put("bodySha256", TableInfo.Column("bodySha256", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsReceipts.put("parserVersion", TableInfo.Column("parserVersion", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsReceipts.put("synced", TableInfo.Column("synced", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsReceipts.put("paymentStatus", TableInfo.Column("paymentStatus", "TEXT", true, 0, "'pending'", TableInfo.CREATED_FROM_ENTITY))
        _columnsReceipts.put("createdAt", TableInfo.Column("createdAt", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysReceipts: MutableSet<TableInfo.ForeignKey> = LinkedHashSet()
        val _indicesReceipts: MutableSet<TableInfo.Index> = LinkedHashSet()
        _indicesReceipts.add(TableInfo.Index("index_receipts_receivedAt", false, listOf("receivedAt"), listOf("ASC")))
        _indicesReceipts.add(TableInfo.Index("index_receipts_bodySha256", false, listOf("bodySha256"), listOf("ASC")))
        val _infoReceipts: TableInfo = TableInfo("receipts", _columnsReceipts, _foreignKeysReceipts, _indicesReceipts)
        val _existingReceipts: TableInfo = read(connection, "receipts")
        // Equality covers columns, foreign keys and indices. Receipts is checked first, so when
        // both tables differ only the receipts mismatch is reported.
        if (!_infoReceipts.equals(_existingReceipts)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |receipts(com.renlenor.muakkad.data.ReceiptEntity).
              | Expected:
              |${_infoReceipts}
              | Found:
              |${_existingReceipts}
              """.trimMargin())
        }
        val _columnsMatchResults: MutableMap<String, TableInfo.Column> = LinkedHashMap()
        _columnsMatchResults.put("requestId", TableInfo.Column("requestId", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMatchResults.put("localResultId", TableInfo.Column("localResultId", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMatchResults.put("decision", TableInfo.Column("decision", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMatchResults.put("receiptSha256", TableInfo.Column("receiptSha256", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMatchResults.put("receiptReceivedAt", TableInfo.Column("receiptReceivedAt", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMatchResults.put("amount", TableInfo.Column("amount", "REAL", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMatchResults.put("parserVersion", TableInfo.Column("parserVersion", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMatchResults.put("synced", TableInfo.Column("synced", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMatchResults.put("createdAt", TableInfo.Column("createdAt", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysMatchResults: MutableSet<TableInfo.ForeignKey> = LinkedHashSet()
        val _indicesMatchResults: MutableSet<TableInfo.Index> = LinkedHashSet()
        // true marks the index as unique, matching CREATE UNIQUE INDEX above; a non-unique index
        // of this name on disk would fail validation.
        _indicesMatchResults.add(TableInfo.Index("index_match_results_localResultId", true, listOf("localResultId"), listOf("ASC")))
        _indicesMatchResults.add(TableInfo.Index("index_match_results_receiptSha256", true, listOf("receiptSha256"), listOf("ASC")))
        val _infoMatchResults: TableInfo = TableInfo("match_results", _columnsMatchResults, _foreignKeysMatchResults, _indicesMatchResults)
        val _existingMatchResults: TableInfo = read(connection, "match_results")
        if (!_infoMatchResults.equals(_existingMatchResults)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |match_results(com.renlenor.muakkad.data.MatchResultEntity).
              | Expected:
              |${_infoMatchResults}
              | Found:
              |${_existingMatchResults}
              """.trimMargin())
        }
        return RoomOpenDelegate.ValidationResult(true, null)
      }
    }
    return _openDelegate
  }

  protected override fun createInvalidationTracker(): InvalidationTracker {
    // There are no shadow tables or views, so only the two table names passed below are observed;
    // changes to any table left out of that list are not reported.
    val _shadowTablesMap: MutableMap<String, String> = mutableMapOf()
    val _viewTables: MutableMap<String, MutableSet<String>> = mutableMapOf()
    return InvalidationTracker(this, _shadowTablesMap, _viewTables, "receipts", "match_results")
  }

  public override fun clearAllTables() {
    // false is the has-foreign-keys flag. No foreign keys are declared, so clearing does not need
    // to suspend constraint checks.
    super.performClear(false, "receipts", "match_results")
  }

  /**
   * Maps each DAO to the converter classes its implementation needs, so Room can check at build
   * time that they were supplied.
   */
  protected override fun getRequiredTypeConverterClasses(): Map<KClass<*>, List<KClass<*>>> {
    val _typeConvertersMap: MutableMap<KClass<*>, List<KClass<*>>> = mutableMapOf()
    _typeConvertersMap.put(ReceiptDao::class, ReceiptDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(MatchResultDao::class, MatchResultDao_Impl.getRequiredConverters())
    return _typeConvertersMap
  }

  public override fun getRequiredAutoMigrationSpecClasses(): Set<KClass<out AutoMigrationSpec>> {
    // Empty: no auto-migration specs are needed.
    val _autoMigrationSpecsSet: MutableSet<KClass<out AutoMigrationSpec>> = mutableSetOf()
    return _autoMigrationSpecsSet
  }

  public override fun createAutoMigrations(autoMigrationSpecs: Map<KClass<out AutoMigrationSpec>, AutoMigrationSpec>): List<Migration> {
    // No auto-migrations, so opening a file from an older version depends on migrations or
    // fallbacks given to the builder.
    val _autoMigrations: MutableList<Migration> = mutableListOf()
    return _autoMigrations
  }

  /**
   * Returns the same lazily built DAO on every call.
   */
  public override fun receipts(): ReceiptDao = _receiptDao.value

  public override fun matchResults(): MatchResultDao = _matchResultDao.value
}
