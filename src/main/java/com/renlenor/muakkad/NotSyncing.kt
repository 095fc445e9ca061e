/*
 * Returns the negation of value, so it gives true when syncing is false.
 */
package com.renlenor.muakkad

internal suspend fun notSyncing(value: Boolean): Boolean = !value
