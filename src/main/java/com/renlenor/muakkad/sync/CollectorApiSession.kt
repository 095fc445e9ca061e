/*
 * Wraps API calls in a bearer token and retries once with a refreshed token when the server
 * answers 401.
 */
package com.renlenor.muakkad.sync

import retrofit2.HttpException

class CollectorApiSession(
    token: String,
    private val refresh: suspend () -> String?,
    private val clearRejectedToken: suspend (String) -> Unit,
) {
    private var token = token

    /**
     * Other HTTP errors are rethrown at once. On the first 401 the token is replaced by refresh(),
     * and a null refresh throws. A second 401 passes the rejected token to clearRejectedToken and
     * throws CollectorSessionExpired, so call runs at most twice.
     */
    suspend fun <T> request(call: suspend (String) -> T): T {
        var refreshed = false
        while (true) {
            val bearer = "Bearer $token"
            try {
                return call(bearer)
            } catch (error: HttpException) {
                if (error.code() != 401) throw error
                // Close the unused error body before retrying or giving up.
                error.response()?.errorBody()?.close()
                if (refreshed) {
                    clearRejectedToken(token)
                    throw CollectorSessionExpired()
                }
                token = refresh() ?: throw CollectorSessionExpired()
                refreshed = true
            }
        }
    }
}
