package com.renlenor.muakkad.data

/** Lightweight projection of a pending receipt used by the backlog upload. */
data class PendingReceiptUpload(
    val id: String,
    val smsTimestamp: Long,
    val bodySha256: String,
    val currency: String,
    val numberTokens: String,
    val parserVersion: Int,
)
