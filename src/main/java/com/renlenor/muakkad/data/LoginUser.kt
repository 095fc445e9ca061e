/*
 * Decodes a user with a required id; an absent email decodes as null.
 */
package com.renlenor.muakkad.data

import kotlinx.serialization.Serializable

@Serializable
data class LoginUser(
    val id: String,
    val email: String? = null
)
