/*
 * Pairs an evidence string with a flag choosing its phone-or-reference label.
 */
package com.renlenor.muakkad

internal data class DisplayEvidence(
    val value: String,
    val isPhone: Boolean,
)
