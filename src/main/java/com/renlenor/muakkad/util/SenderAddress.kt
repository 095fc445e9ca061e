package com.renlenor.muakkad.util

/**
 * Utility functions for normalizing and comparing sender addresses.
 *
 * Egyptian mobile numbers are normalized to a canonical 11-digit form with a
 * leading zero so the various representations of the same number compare equal;
 * other values are compared as uppercased text.
 */
object SenderAddress {

    // Arabic-Indic and Eastern Arabic digits are mapped to ASCII digits
    // before extracting mobile-number digits.
    private const val arabicIndicDigits = "٠١٢٣٤٥٦٧٨٩"
    /**
     * Each character's index in these strings is its digit value, e.g. index 3 maps to '3'.
     */
    private const val easternArabicDigits = "۰۱۲۳۴۵۶۷۸۹"
    private val whitespace = Regex("\\s+")
    private val egyptianMobilePrefixes = arrayOf("010", "011", "012", "015")

    /**
     * Normalize an Egyptian number to 11 digits starting with zero, or null when the
     * value is not an Egyptian mobile number. Arabic-Indic/Eastern Arabic digits are
     * converted first.
     */
    fun normalizeEgyptianMobile(value: String?): String? {
        // A null or empty value yields no digits and so returns null.
        val ascii = value.orEmpty().toAsciiDigits()
        var digits = ascii.filter(Char::isDigit)
        // Drops the "00" international prefix, e.g. "0020 10 1234 5678" becomes "201012345678".
        if (digits.startsWith("0020")) digits = digits.drop(2)
        val normalized = when {
            // Country code 20 with ten national digits: "201012345678" becomes "01012345678".
            digits.length == 12 && digits.startsWith("20") -> "0${digits.drop(2)}"
            // Ten digits are taken as a number missing its leading zero.
            digits.length == 10 -> "0$digits"
            else -> digits
        }
        // Anything not exactly 11 digits with a listed prefix is rejected.
        if (normalized.length != 11 ||
            egyptianMobilePrefixes.none { prefix -> normalized.startsWith(prefix) }
        ) return null
        return normalized
    }

    /**
     * Normalize a sender address for comparison. Returns only ASCII digits for
     * numeric values so Egyptian mobile numbers match across format variants;
     * otherwise returns the trimmed value with collapsed whitespace, uppercased.
     */
    fun normalize(value: String): String {
        val trimmed = value.trim()
        if (trimmed.isEmpty()) return ""
        val ascii = trimmed.toAsciiDigits()
        // Only digits, '+', '-', parentheses and whitespace count as a number; any other character
        // makes the value text.
        val hasNonNumberCharacter = ascii.any { char ->
            !char.isDigit() &&
                char !in setOf('+', '-', '(', ')') &&
                !char.isWhitespace()
        }
        if (hasNonNumberCharacter) {
            // Text keeps its original digits, since the converted string is not used here.
            return trimmed.replace(whitespace, " ").uppercase()
        }
        // Other numbers compare as bare digits, so "+" alone normalizes to "".
        return normalizeEgyptianMobile(ascii) ?: ascii.filter(Char::isDigit)
    }

    /** True when two sender values refer to the same sender after normalization. */
    fun matches(first: String, second: String): Boolean {
        val a = normalize(first)
        val b = normalize(second)
        // Empty results never match, so blank or punctuation-only values are never the same
        // sender.
        return a.isNotEmpty() && a == b
    }

    private fun String.toAsciiDigits(): String = buildString(length) {
        for (char in this@toAsciiDigits) {
            val value = when {
                arabicIndicDigits.indexOf(char) >= 0 ->
                    '0' + arabicIndicDigits.indexOf(char)
                easternArabicDigits.indexOf(char) >= 0 ->
                    '0' + easternArabicDigits.indexOf(char)
                else -> char
            }
            append(value)
        }
    }
}
