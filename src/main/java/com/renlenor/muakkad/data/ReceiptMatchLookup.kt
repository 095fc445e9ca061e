package com.renlenor.muakkad.data

/** A stored receipt found by its body hash and receipt time. */
data class ReceiptMatchLookup(
    val id: String,
    val bodySha256: String,
    val receivedAt: Long,
)
