/*
 * Stores one sync round locally: an optional reset, one match row per server snapshot, then status
 * writes batched by shared value.
 */
package com.renlenor.muakkad.sync

import com.renlenor.muakkad.data.MatchResultDao
import com.renlenor.muakkad.data.MatchResultEntity
import com.renlenor.muakkad.data.ReceiptDao
import java.time.Instant

internal suspend fun applySyncWrite(
  receipts: ReceiptDao,
  statuses: List<PaymentStatusSnapshot>,
  updates: Map<String, SyncWorker.ReceiptUpdate>,
  resultDao: MatchResultDao,
  migrateLegacyStatuses: Boolean,
) {
  // Runs first, so all of this round's writes come after the reset.
  if (migrateLegacyStatuses) receipts.resetReconciledStatuses()
  // Received time becomes epoch millis or stays null; Instant.parse throws on malformed text.
  statuses.forEach { status ->
    resultDao.insert(
      MatchResultEntity(
        requestId = status.requestId,
        decision = status.status,
        receiptSha256 = status.receiptSha256,
        receiptReceivedAt = status.receiptReceivedAt?.let(Instant::parse)?.toEpochMilli(),
        amount = status.amount.toDouble(),
      ),
    )
  }
  // Caps each call at 500 ids: 1,200 rows with one status make three calls.
  statuses.groupBy { it.status }.forEach { (status, rows) ->
    rows.map { it.requestId }.chunked(500).forEach { ids -> resultDao.setServerStatuses(ids, status) }
  }
  // Groups hashes by equal whole update values, so each group shares calls.
  updates.entries.groupBy { it.value }.forEach { (value, rows) ->
    rows.map { it.key }.chunked(500).forEach { hashes ->
      receipts.setPaymentStatus(hashes, value.status, value.evidence, value.rail, value.amount)
    }
  }
}
