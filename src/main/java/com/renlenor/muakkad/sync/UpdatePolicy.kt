/*
 * Bundles an update type with two version strings and a store link, defaulting to type None.
 */
package com.renlenor.muakkad.sync

data class UpdatePolicy(
    val type: UpdateType = UpdateType.None,
    val minimumVersion: String = "",
    val latestVersion: String = "",
    val storeUrl: String = ""
)
