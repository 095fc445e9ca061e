package com.renlenor.muakkad.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Serializable login request with a provider, the token sent as id_token, and a nonce.
 */
@Serializable
data class GoogleLoginBody(
    val provider: String,
    @SerialName("id_token") val idToken: String,
    val nonce: String,
)
