package com.renlenor.muakkad.sync

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class ReceiptBatch(
    @SerialName("installation_id") val installationId: String,
    val receipts: List<ReceiptPayload>,
)

/** The local receipt ids the server stored. */
@Serializable
data class ReceiptBatchResponse(
    @SerialName("stored_local_receipt_ids") val storedLocalReceiptIds: List<String> = emptyList(),
)

/**
 * A payment status the backend matched; receiptReceivedAt is ISO-8601. Evidence is the phone
 * number or reference the server matched.
 */
@Serializable
data class PaymentStatusSnapshot(
    @SerialName("request_id") val requestId: String,
    val status: String,
    @SerialName("receipt_sha256") val receiptSha256: String? = null,
    @SerialName("receipt_received_at") val receiptReceivedAt: String? = null,
    val amount: String,
    val evidence: String = "",
    val rail: String = "payment",
)
