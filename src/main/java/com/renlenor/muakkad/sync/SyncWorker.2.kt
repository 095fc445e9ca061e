package com.renlenor.muakkad.sync

import android.content.Context
import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.CoroutineWorker
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import androidx.work.workDataOf
import com.renlenor.muakkad.data.AppPreferences
import java.util.concurrent.TimeUnit

class SyncWorker(appContext: Context, params: WorkerParameters) : CoroutineWorker(appContext, params) {

  private suspend fun refreshCollectorState(
    api: MuakkadApi,
    session: CollectorApiSession,
    prefs: AppPreferences,
  ): Long {
    val status = session.request { api.getCollectorStatus(it) }
    val uploadUntil = status.uploadUntilMillis()
    // A platform collector counts as active even when status.active is false.
    prefs.setCollectorState(
      status.active || status.isPlatformCollector,
      uploadUntil,
      status.receiptWindowsMillis(),
      status.receiptRetentionDays,
      status.receiptUploadLookbackSeconds,
    )
    return uploadUntil
  }

  /**
   * A higher number is a stronger status; unknown strings rank lowest at 0.
   */
  private fun statusPriority(status: String): Int =
    when (status) {
      "confirmed" -> 4
      "manual_review" -> 3
      "rejected" -> 2
      "expired" -> 1
      else -> 0
    }

  companion object {
    fun enqueue(context: Context) {
      // REPLACE cancels any queued or running sync so this refresh starts at once.
      WorkManager.getInstance(context)
        .enqueueUniqueWork("match-sync", ExistingWorkPolicy.REPLACE, request(manualRefresh = true))
    }

    // Opening the app is an explicit refresh request.
    fun enqueueOnStartup(context: Context) {
      // KEEP leaves an already queued or running sync in place, so reopening the app never
      // restarts it.
      WorkManager.getInstance(context)
        .enqueueUniqueWork("match-sync", ExistingWorkPolicy.KEEP, request(manualRefresh = true))
    }

    fun enqueueAfterSms(context: Context) {
      // APPEND_OR_REPLACE runs after pending sync work, or replaces it if that work failed or was
      // cancelled.
      WorkManager.getInstance(context)
        .enqueueUniqueWork("match-sync", ExistingWorkPolicy.APPEND_OR_REPLACE, request())
    }

    fun cancel(context: Context) {
      WorkManager.getInstance(context).cancelUniqueWork("match-sync")
      WorkManager.getInstance(context).cancelUniqueWork("collector-permission-check")
    }

    fun cancelLegacyPeriodicWork(context: Context) {
      WorkManager.getInstance(context).cancelUniqueWork("match-reconciliation")
      WorkManager.getInstance(context).cancelUniqueWork("collector-permission-check")
    }

    private fun request(manualRefresh: Boolean = false): OneTimeWorkRequest =
      OneTimeWorkRequestBuilder<SyncWorker>()
        .addTag("muakkad-sync")
        .setInputData(workDataOf("manual_refresh" to manualRefresh))
        .setConstraints(constraints())
        .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 10_000, TimeUnit.MILLISECONDS)
        .build()

    private fun constraints(): Constraints =
      Constraints.Builder()
        .setRequiredNetworkType(NetworkType.CONNECTED)
        .build()
  }

  private data class ReceiptUpdate(
    val status: String,
    val evidence: String,
    val rail: String,
    val amount: Double,
  )
}
