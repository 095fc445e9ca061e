/*
 * Wraps the service's own clearRejectedAccessToken as a suspend function value that takes a
 * String.
 */
package com.renlenor.muakkad.sync

import com.renlenor.muakkad.data.AuthService

internal fun AuthService.clearRejectedAccessToken(): suspend (String) -> Unit =
  this::clearRejectedAccessToken
