package com.renlenor.muakkad.sms

/**
 * Holds only the numeric tokens and a one-way hash of an SMS body, never the raw body.
 */
data class ParsedSms(
    val rail: String,
    val numberTokens: List<String>,
    val hash: String
)
