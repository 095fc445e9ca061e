package com.renlenor.muakkad.data

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

@Entity(tableName = "receipts", indices = [Index("receivedAt"), Index("bodySha256")])
data class ReceiptEntity(
    @PrimaryKey val id: String,
    val rail: String,
    val sender: String,
    val matchedEvidence: String?,
    val amount: Double?,
    val currency: String,
    @ColumnInfo(name = "receivedAt") val smsTimestamp: Long,
    /** The parser's number tokens joined by spaces; emptied once the receipt is synced. */
    @ColumnInfo(defaultValue = "") val numberTokens: String,
    val messageBody: String,
    val bodySha256: String,
    val parserVersion: Int,
    val synced: Boolean,
    @ColumnInfo(defaultValue = "pending") val paymentStatus: String,
    val createdAt: Long,
)
