/*
 * A Room row holding one match decision per request, keyed by requestId; localResultId and
 * createdAt get fresh defaults each time one is constructed.
 */
package com.renlenor.muakkad.data

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey
import java.util.UUID

@Entity(tableName = "match_results", indices = [Index(value = ["requestId"], unique = true)])
data class MatchResultEntity(
    @PrimaryKey val requestId: String,
    val localResultId: String = UUID.randomUUID().toString(),
    val decision: String,
    val receiptSha256: String?,
    val receiptReceivedAt: Long?,
    val amount: Double,
    val parserVersion: Int = 1,
    val synced: Boolean = false,
    val createdAt: Long = System.currentTimeMillis(),
)
