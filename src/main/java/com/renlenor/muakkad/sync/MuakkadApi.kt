/*
 * Declares the backend endpoints as suspend Retrofit calls. Remote config needs no authorization.
 * Subscription status, receipt batch upload and payment status lookup take the Authorization
 * header value as a parameter, which fits the bearer string CollectorApiSession passes to its
 * call.
 */
package com.renlenor.muakkad.sync

import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.POST
import retrofit2.http.Query

interface MuakkadApi {
    @GET("v1/remote-config")
    suspend fun remoteConfig(@Query("platform") platform: String = "android"): RemoteConfig

    @GET("v1/dashboard/subscription")
    suspend fun subscriptionStatus(@Header("Authorization") authorization: String): SubscriptionStatus

    @POST("v1/device/receipts")
    suspend fun receipts(
        @Header("Authorization") authorization: String,
        @Body request: ReceiptBatch,
    ): ReceiptBatchResponse

    /**
     * Statuses are looked up per installation id.
     */
    @GET("v1/device/payment-statuses")
    suspend fun paymentStatuses(
        @Header("Authorization") authorization: String,
        @Query("installation_id") installationId: String,
    ): List<PaymentStatusSnapshot>
}
