/*
 * Chooses between uploading now and refreshing first, based on an expiry timestamp compared with
 * the current time.
 */
package com.renlenor.muakkad.sync

object UploadPermissionPolicy {
    enum class Decision {
        Refresh,
        Upload
    }

    /**
     * Upload only when not forced and uploadUntil is strictly later than now; uploadUntil 100 with
     * now 100 gives Refresh.
     */
    fun decide(uploadUntil: Long?, now: Long, forceRefresh: Boolean = false): Decision = when {
        forceRefresh -> Decision.Refresh
        uploadUntil == null -> Decision.Refresh
        uploadUntil > now -> Decision.Upload
        else -> Decision.Refresh
    }
}
