/*
 * Decodes a login reply whose snake_case token fields map to camelCase properties; an absent user
 * becomes null.
 */
package com.renlenor.muakkad.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class LoginResponse(
    @SerialName("access_token") val accessToken: String,
    @SerialName("refresh_token") val refreshToken: String,
    @SerialName("expires_in") val expiresIn: Long,
    val user: LoginUser? = null
)
