package com.renlenor.muakkad.data

/**
 * Carries counts of confirmed, manual-review and rejected receipts plus an amount.
 */
data class DailyReceiptStats(
    val confirmed: Int,
    val amount: Double,
    val manualReview: Int,
    val rejected: Int,
)
