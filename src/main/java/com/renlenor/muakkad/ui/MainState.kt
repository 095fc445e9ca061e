/*
 * An immutable snapshot of what the UI shows: receipts, a message search, today's tallies,
 * connectivity, sign-in progress, update policy, sync activity, allowed senders and subscription
 * status.
 */
package com.renlenor.muakkad.ui

import com.renlenor.muakkad.data.ReceiptEntity
import com.renlenor.muakkad.sync.UpdatePolicy

/**
 * Every field has a default, so MainState() is offline and unauthenticated with no receipts, and
 * subscriptionActive starts as null rather than false.
 */
data class MainState(
    val receipts: List<ReceiptEntity> = emptyList(),
    val activeMessageSearch: String = "",
    val pendingCount: Int = 0,
    val todayConfirmed: Int = 0,
    val todayAmount: Double = 0.0,
    val todayManualReview: Int = 0,
    val todayRejected: Int = 0,
    val online: Boolean = false,
    val authenticated: Boolean = false,
    val accountEmail: String? = null,
    val authReady: Boolean = false,
    val authBusy: Boolean = false,
    val authError: String? = null,
    val updatePolicy: UpdatePolicy = UpdatePolicy(),
    val syncing: Boolean = false,
    val allowedSenders: Set<String> = emptySet(),
    val subscriptionActive: Boolean? = null
)
