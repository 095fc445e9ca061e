/*
 * Subscription state decoded from JSON with snake_case keys; every field except active has a
 * default, so a payload needs only active and other absent keys take those defaults.
 */
package com.renlenor.muakkad.sync

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The lookback default is 48 * 3600 + 30 * 60 = 174600 seconds, 48 hours 30 minutes; retention
 * defaults to 30 days.
 */
@Serializable
data class SubscriptionStatus(
    val active: Boolean,
    @SerialName("collector_upload_allowed")
    val collectorUploadAllowed: Boolean = false,
    @SerialName("collector_upload_until")
    val collectorUploadUntil: String? = null,
    @SerialName("is_platform_collector")
    val isPlatformCollector: Boolean = false,
    @SerialName("collector_receipt_windows")
    val collectorReceiptWindows: List<CollectorReceiptWindow>? = null,
    @SerialName("receipt_retention_days")
    val receiptRetentionDays: Int = 30,
    @SerialName("receipt_upload_lookback_seconds")
    val receiptUploadLookbackSeconds: Int = 48 * 3_600 + 30 * 60,
)
