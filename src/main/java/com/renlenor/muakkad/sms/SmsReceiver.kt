package com.renlenor.muakkad.sms

/**
 * Earliest part timestamp in 1..deliveredAt; zero or later stamps fall back to deliveredAt.
 */
fun serviceCenterTimestamp(partTimestamps: List<Long>, deliveredAt: Long) =
    partTimestamps.asSequence()
        .filter { it in 1..deliveredAt }
        .minOrNull()
        ?: deliveredAt
