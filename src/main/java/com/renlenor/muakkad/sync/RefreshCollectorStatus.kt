/*
 * Returns a suspend lambda that sends its String argument to subscriptionStatus and returns the
 * result.
 */
package com.renlenor.muakkad.sync

internal fun MuakkadApi.refreshCollectorStatus(): suspend (String) -> SubscriptionStatus = {
  subscriptionStatus(it)
}
