/*
 * Adapts receipts for sync by passing token first, then the batch, returning the response
 * unchanged.
 */
package com.renlenor.muakkad.sync

internal suspend fun MuakkadApi.receiptsForSync(
  batch: ReceiptBatch,
  token: String,
): ReceiptBatchResponse = receipts(token, batch)
