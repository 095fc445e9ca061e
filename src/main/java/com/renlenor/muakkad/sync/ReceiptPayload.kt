/*
 * Defines the JSON shape of one receipt record for kotlinx.serialization, mapping each property to
 * a fixed snake_case key.
 */
package com.renlenor.muakkad.sync

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class ReceiptPayload(
    @SerialName("local_receipt_id") val localReceiptId: String,
    @SerialName("receipt_sha256") val receiptSha256: String,
    @SerialName("received_at") val receivedAt: String,
    @SerialName("currency") val currency: String,
    @SerialName("number_tokens") val numberTokens: List<String>,
    @SerialName("parser_version") val parserVersion: Int,
)
