/*
 * Filters SMS bodies from allowed senders down to number tokens. parse converts Arabic-Indic
 * digits to ASCII, finds digit runs joined by punctuation, keeps the amount-like ones, and pairs
 * them with a SHA-256 hex of the raw body.
 */
package com.renlenor.muakkad.sms

import com.renlenor.muakkad.util.SenderAddress
import java.security.MessageDigest

object SmsParser {
    private val hex = "0123456789abcdef".toCharArray()
    /**
     * Matches digit runs joined by separators that are not letters, digits or whitespace, such as
     * "1,250.00" or "12/05".
     */
    private val numericSequencePattern = Regex("""[0-9]+(?:[^\p{L}\p{N}\s]+[0-9]+)*""")
    /**
     * Accepts grouped thousands, decimals with a dot or comma, or runs of seven or more digits, so
     * "12/05" and "2024" are dropped.
     */
    private val numericTokenPattern =
        Regex("""(?:[0-9]{1,3}(?:,[0-9]{3})+(?:\.[0-9]+)?|[0-9]+[.,][0-9]+|[0-9]{7,})""")

    fun parse(sender: String, body: String, allowed: Set<String>): ParsedSms? {
        if (allowed.none { SenderAddress.matches(sender, it) }) return null

        val normalized = normalizeText(body)
        val numbers = numericSequencePattern.findAll(normalized)
            .map { it.value }
            .filter(numericTokenPattern::matches)
            .toList()
        // A body with fewer than two qualifying tokens yields null.
        if (numbers.size < 2) return null

        // The hash uses the body before digit conversion, so Arabic-Indic and ASCII forms of the
        // same text hash differently.
        val digest = MessageDigest.getInstance("SHA-256").digest(body.toByteArray(Charsets.UTF_8))
        val hash = buildString(digest.size * 2) {
            digest.forEach { byte ->
                val value = byte.toInt() and 0xFF
                append(hex[value ushr 4])
                append(hex[value and 0x0F])
            }
        }
        return ParsedSms(rail = "payment", numberTokens = numbers, hash = hash)
    }

    private fun normalizeText(value: String): String {
        val firstArabicIndic = value.indexOfFirst { it in '\u0660'..'\u0669' || it == '\u066B' || it == '\u066C' }
        if (firstArabicIndic < 0) return value
        return buildString(value.length) {
            append(value, 0, firstArabicIndic)
            for (index in firstArabicIndic until value.length) {
                append(
                    when (val code = value[index].code) {
                        in 0x0660..0x0669 -> '0' + (code - 0x0660)
                        0x066B -> '.'
                        0x066C -> ','
                        else -> code.toChar()
                    }
                )
            }
        }
    }
}
