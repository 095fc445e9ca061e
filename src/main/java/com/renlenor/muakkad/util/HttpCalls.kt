/*
 * Bridges OkHttp's callback-based enqueue into a suspending call, so a coroutine receives either
 * the Response or the IOException reported by OkHttp.
 */
package com.renlenor.muakkad.util

import java.io.IOException
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.suspendCancellableCoroutine
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response

/**
 * The caller owns the returned Response and must close it. Cancelling the coroutine also cancels
 * the underlying HTTP call.
 */
suspend fun Call.awaitResponse(): Response = suspendCancellableCoroutine { continuation ->
    continuation.invokeOnCancellation { cancel() }
    enqueue(
        object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                continuation.resumeWithException(e)
            }

            override fun onResponse(call: Call, response: Response) {
                // If the coroutine is cancelled just as the response arrives, the unused response
                // is closed so its resources are released.
                continuation.resume(response) { _, cancelledResponse, _ -> cancelledResponse.close() }
            }
        }
    )
}
