/*
 * Fetches the remote config and turns it into an UpdatePolicy by comparing the fixed version
 * "1.0.0" with the minimum and latest versions it reports, passing those versions and the store
 * URL through unchanged.
 */
package com.renlenor.muakkad.sync

class RemoteConfigRepository {
    suspend fun policy(): UpdatePolicy {
        val config = MuakkadApiClient.api.remoteConfig()
        // Required wins over Optional because the when checks enforced first, even when both are
        // true.
        val enforced = compare("1.0.0", config.minimumVersion) < 0
        val optional = compare("1.0.0", config.latestVersion) < 0
        return UpdatePolicy(
            type = when {
                enforced -> UpdateType.Required
                optional -> UpdateType.Optional
                else -> UpdateType.None
            },
            minimumVersion = config.minimumVersion,
            latestVersion = config.latestVersion,
            storeUrl = config.storeUrl,
        )
    }

    // Negative when left is older than right, positive when newer, zero when equal.
    private fun compare(left: String, right: String): Int {
        // Each segment keeps only its leading digits, so "2rc1" becomes 2, and a segment with no
        // leading digit counts as 0.
        val l = left.split('.').map { it.takeWhile(Char::isDigit).toIntOrNull() ?: 0 }
        val r = right.split('.').map { it.takeWhile(Char::isDigit).toIntOrNull() ?: 0 }
        for (index in 0 until maxOf(l.size, r.size)) {
            // Missing segments count as 0, so "1.0" equals "1.0.0"; "1.0.0" against "1.2" returns
            // 0 - 2 = -2 at index 1.
            val diff = (l.getOrElse(index) { 0 }) - (r.getOrElse(index) { 0 })
            if (diff != 0) return diff
        }
        return 0
    }
}
