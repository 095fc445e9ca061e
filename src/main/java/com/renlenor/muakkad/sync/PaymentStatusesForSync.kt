/*
 * Adapts paymentStatuses for sync: takes installation first and token second, then passes them
 * swapped.
 */
package com.renlenor.muakkad.sync

internal suspend fun MuakkadApi.paymentStatusesForSync(
  installation: String,
  token: String,
): List<PaymentStatusSnapshot> = paymentStatuses(token, installation)
