/*
 * Gets a token for sync by calling validAccessToken with true and returning its string.
 */
package com.renlenor.muakkad.sync

import com.renlenor.muakkad.data.AuthService

internal suspend fun AuthService.accessTokenForSync(): String {
  return validAccessToken(true)
}
