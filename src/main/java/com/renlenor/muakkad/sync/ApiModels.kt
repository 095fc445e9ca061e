/*
 * Turns the subscription status into upload limits and decides which receipt times may be
 * uploaded.
 */
package com.renlenor.muakkad.sync

import java.time.Instant
import kotlin.ranges.coerceAtLeast

/**
 * Gives 0 when uploads are not allowed, the parsed upload-until instant when one is sent, and
 * otherwise no limit.
 */
fun SubscriptionStatus.uploadUntilMillis(): Long = when {
    !collectorUploadAllowed -> 0L
    collectorUploadUntil != null -> Instant.parse(collectorUploadUntil).toEpochMilli()
    else -> Long.MAX_VALUE
}

// null means the backend sent no schedule, so uploads stay open.
fun SubscriptionStatus.receiptWindowsMillis(): List<Pair<Long, Long>>? =
    collectorReceiptWindows
        ?.filter { it.kind != "rolling" }
        ?.map { window ->
            Instant.parse(window.startsAt).toEpochMilli() to Instant.parse(window.endsAt).toEpochMilli()
        }

/**
 * Windows are half-open, so a receipt at a window's start counts and one at its end does not.
 */
fun receiptWithinWindows(
    receivedAt: Long,
    windows: List<Pair<Long, Long>>?,
): Boolean = windows == null || windows.any { (start, end) -> receivedAt in start until end }

/**
 * A receipt qualifies if it lies in the inclusive lookback range ending at now or in any window;
 * e.g. now 100000 with lookback 60 accepts 40000 through 100000. A negative lookback counts as
 * zero.
 */
fun receiptEligibleForUpload(
    receivedAt: Long,
    now: Long,
    windows: List<Pair<Long, Long>>?,
    lookbackSeconds: Int,
): Boolean = windows == null || (
    receivedAt in (now - lookbackSeconds.coerceAtLeast(0) * 1_000L)..now ||
        receiptWithinWindows(receivedAt, windows)
    )
