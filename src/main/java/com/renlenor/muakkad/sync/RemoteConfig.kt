/*
 * Defines a JSON config object with four string fields under snake_case keys; both version values
 * stay raw strings and are never parsed here.
 */
package com.renlenor.muakkad.sync

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class RemoteConfig(
    @SerialName("latest_version") val latestVersion: String,
    @SerialName("minimum_version") val minimumVersion: String,
    @SerialName("store_url") val storeUrl: String,
    @SerialName("platform") val platform: String,
)
