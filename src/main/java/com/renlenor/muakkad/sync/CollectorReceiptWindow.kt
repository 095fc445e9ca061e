/*
 * Describes one receipt window from the backend as start and end instant strings with an optional
 * kind.
 */
package com.renlenor.muakkad.sync

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class CollectorReceiptWindow(
    @SerialName("starts_at") val startsAt: String,
    @SerialName("ends_at") val endsAt: String,
    val kind: String? = null,
)
