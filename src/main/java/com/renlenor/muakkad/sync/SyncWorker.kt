/*
 * Syncs local receipts with the server as background work. Under a shared mutex, one run decides
 * whether to refresh the collector's upload permission, deletes receipts past retention, and
 * uploads eligible pending receipts page by page while the upload deadline is still ahead. It then
 * fetches payment statuses and writes the matched receipt updates in one Room transaction. Each
 * thrown error becomes a WorkManager result. The companion queues one-time unique work that needs
 * a network connection, with an existing-work policy chosen by the caller.
 */
package com.renlenor.muakkad.sync

import android.content.Context
import androidx.room.withTransaction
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
import com.renlenor.muakkad.data.AppDatabase
import com.renlenor.muakkad.data.AppPreferences
import com.renlenor.muakkad.data.AuthService
import com.renlenor.muakkad.data.CollectorSession
import com.renlenor.muakkad.data.ReceiptDao
import java.io.IOException
import java.time.Instant
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.sync.withLock
import retrofit2.HttpException

class SyncWorker(context: Context, params: WorkerParameters) : CoroutineWorker(context, params) {
    // Runs the sync while holding the collector session mutex.
    override suspend fun doWork(): Result {
        CollectorSession.mutex.withLock {
            return syncOnce()
        }
    }

    private suspend fun syncOnce(): Result {
        val prefs = AppPreferences(applicationContext)
        val auth = AuthService(prefs)
        val api = MuakkadApiClient.api
        val database = AppDatabase.get(applicationContext)
        val receipts = database.receipts()
        return try {
            // clearRejectedAccessToken() runs once per sync, before any request is sent on this
            // session.
            val session = CollectorApiSession(auth.accessTokenForSync(), auth::refresh, auth.clearRejectedAccessToken())
            val now = System.currentTimeMillis()
            // A refresh is forced when the caller asked for one, or when no receipt windows have
            // been stored yet.
            val forceRefresh = inputData.getBoolean("manual_refresh", false) || !prefs.collectorWindowsKnown()
            val storedUntil = prefs.collectorUploadUntil()
            val uploadUntil = when (UploadPermissionPolicy.decide(storedUntil, now, forceRefresh)) {
                UploadPermissionPolicy.Decision.Refresh -> refreshCollectorState(api, session, prefs)
                // With no stored deadline this gives 0L, which is never greater than now, so no
                // receipts are uploaded.
                UploadPermissionPolicy.Decision.Upload -> storedUntil ?: 0L
            }
            // With the default of 30 days, the cutoff is now minus 2,592,000,000 ms.
            receipts.deleteExpired(now - (prefs.receiptRetentionDays() ?: 30) * DAY_MILLIS)
            val installationId = prefs.installationId()
            // Statuses are still fetched below even when uploading is skipped.
            if (uploadUntil > now) uploadPending(api, session, prefs, receipts, installationId, now)

            val statuses = session.request { api.paymentStatusesForSync(installationId, it) }
            val updates = receiptUpdates(receipts, statuses)
            val migrate = prefs.needsExactReceiptStatusMigration()
            // The status rows, the updates and the match results are written together, so a
            // failure leaves none of them half-applied.
            database.withTransaction {
                applySyncWrite(receipts, statuses, updates, database.matchResults(), migrate)
            }
            // The migration is marked done only after the transaction commits. If it throws, the
            // flag stays set and the next run applies the migration again.
            if (migrate) prefs.markExactReceiptStatusMigrationDone()
            Result.success()
        } catch (_: CollectorSessionExpired) {
            Result.failure()
        } catch (_: IOException) {
            Result.retry()
        } catch (error: HttpException) {
            // HTTP 5xx errors are retried; other HTTP codes end the work as failed.
            if (error.code() >= 500) Result.retry() else Result.failure()
        }
    }

    /** Uploads pending receipts page by page; the accepted ones are marked synced. */
    private suspend fun uploadPending(
        api: MuakkadApi,
        session: CollectorApiSession,
        prefs: AppPreferences,
        receipts: ReceiptDao,
        installationId: String,
        now: Long,
    ) {
        val windows = prefs.collectorReceiptWindows()
        val lookback = prefs.receiptUploadLookbackSeconds() ?: 0
        // The keyset cursor starts below every timestamp. It then moves to the last row of each
        // page.
        var afterTime = Long.MIN_VALUE
        var afterId = ""
        while (true) {
            val page = receipts.pendingAfter(afterTime, afterId, PAGE_SIZE)
            if (page.isEmpty()) return
            // Receipts outside the windows are skipped without being uploaded. They stay pending,
            // and the cursor still moves past them.
            val payloads = page
                .filter { receiptEligibleForUpload(it.smsTimestamp, now, windows, lookback) }
                .map {
                    ReceiptPayload(
                        localReceiptId = it.id,
                        receiptSha256 = it.bodySha256,
                        receivedAt = Instant.ofEpochMilli(it.smsTimestamp).toString(),
                        currency = it.currency,
                        numberTokens = it.numberTokens.split(' ').filter(String::isNotEmpty),
                        parserVersion = it.parserVersion,
                    )
                }
            // A page with no eligible receipts sends nothing, but paging goes on.
            if (payloads.isNotEmpty()) {
                val response = try {
                    session.request { api.receiptsForSync(ReceiptBatch(installationId, payloads), it) }
                } catch (error: HttpException) {
                    // A 403 clears the stored permission and stops uploading. syncOnce still goes
                    // on to fetch statuses. Any other code is rethrown to syncOnce.
                    if (error.code() != 403) throw error
                    prefs.invalidateCollectorPermission()
                    return
                }
                // Only IDs sent in this batch are marked synced, even if the response names
                // others.
                val sent = payloads.map { it.localReceiptId }.toSet()
                receipts.markSynced(response.storedLocalReceiptIds.filter { it in sent })
            }
            // A short page is the last one. When exactly 100 rows remain, one more query returns
            // empty and ends the loop.
            if (page.size < PAGE_SIZE) return
            afterTime = page.last().smsTimestamp
            afterId = page.last().id
        }
    }

    /**
     * One update per local receipt whose body hash and receipt time both agree with a status; the
     * strongest status wins.
     */
    private suspend fun receiptUpdates(
        receipts: ReceiptDao,
        statuses: List<PaymentStatusSnapshot>,
    ): Map<String, ReceiptUpdate> {
        // Statuses without a hash or a receipt time cannot be matched, so they are dropped.
        val timed = statuses.mapNotNull { status ->
            val hash = status.receiptSha256 ?: return@mapNotNull null
            val time = status.receiptReceivedAt?.let { Instant.parse(it).toEpochMilli() } ?: return@mapNotNull null
            Triple(hash, time, status)
        }
        if (timed.isEmpty()) return emptyMap()
        // One time range covering every status narrows each database query.
        val start = timed.minOf { it.second }
        val end = timed.maxOf { it.second }
        val byKey = timed.groupBy({ it.first to it.second }, { it.third })
        val updates = mutableMapOf<String, ReceiptUpdate>()
        // Hashes are deduplicated and queried 500 at a time, so 1,200 hashes make three queries of
        // 500, 500 and 200.
        timed.map { it.first }.distinct().chunked(500).forEach { hashes ->
            receipts.byHashesBetween(hashes, start, end).forEach { row ->
                val best = byKey[row.bodySha256 to row.receivedAt]?.maxByOrNull { statusPriority(it.status) }
                    ?: return@forEach
                updates[row.id] = ReceiptUpdate(best.status, best.evidence, best.rail, best.amount.toDouble())
            }
        }
        return updates
    }

    private suspend fun refreshCollectorState(
        api: MuakkadApi,
        session: CollectorApiSession,
        prefs: AppPreferences,
    ): Long {
        // The refreshed deadline and windows replace the stored ones, and the deadline is returned
        // to syncOnce.
        val status = session.request(api.refreshCollectorStatus())
        val uploadUntil = status.uploadUntilMillis()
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
     * If one receipt has both "confirmed" (4) and "rejected" (2), "confirmed" is chosen. Unknown
     * strings rank 0, below "expired".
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
        private const val PERMISSION_CHECK_WORK = "collector-permission-check"
        const val TAG = "muakkad-sync"
        const val UNIQUE_WORK = "match-sync"
        /**
         * This is both the page limit and the test for the last page.
         */
        private const val PAGE_SIZE = 100
        /**
         * One day is 86,400,000 ms.
         */
        private const val DAY_MILLIS = 24L * 60 * 60 * 1000

        /**
         * REPLACE cancels any queued or running sync and starts a forced refresh.
         */
        fun enqueue(context: Context) {
            WorkManager.getInstance(context)
                .enqueueUniqueWork(UNIQUE_WORK, ExistingWorkPolicy.REPLACE, request(manualRefresh = true))
        }

        // Opening the app is an explicit refresh request.
        fun enqueueOnStartup(context: Context) {
            // KEEP leaves an existing sync in place, so startup adds no second run.
            WorkManager.getInstance(context)
                .enqueueUniqueWork(UNIQUE_WORK, ExistingWorkPolicy.KEEP, request(manualRefresh = true))
        }

        /**
         * APPEND_OR_REPLACE chains this run after the current one. It does not force a refresh.
         */
        fun enqueueAfterSms(context: Context) {
            WorkManager.getInstance(context)
                .enqueueUniqueWork(UNIQUE_WORK, ExistingWorkPolicy.APPEND_OR_REPLACE, request())
        }

        fun cancel(context: Context) {
            WorkManager.getInstance(context).cancelUniqueWork(UNIQUE_WORK)
            WorkManager.getInstance(context).cancelUniqueWork(PERMISSION_CHECK_WORK)
        }

        /**
         * Cancels work queued under the name "match-reconciliation" and the permission check.
         */
        fun cancelLegacyPeriodicWork(context: Context) {
            WorkManager.getInstance(context).cancelUniqueWork("match-reconciliation")
            WorkManager.getInstance(context).cancelUniqueWork(PERMISSION_CHECK_WORK)
        }

        /**
         * Every request is tagged TAG and needs a connection. Retries back off exponentially from
         * 10 seconds: 10 s, 20 s, 40 s and so on.
         */
        private fun request(manualRefresh: Boolean = false): OneTimeWorkRequest =
            OneTimeWorkRequestBuilder<SyncWorker>()
                .addTag(TAG)
                .setInputData(workDataOf("manual_refresh" to manualRefresh))
                .setConstraints(constraints())
                .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 10_000, TimeUnit.MILLISECONDS)
                .build()

        private fun constraints(): Constraints =
            Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED)
                .build()
    }

    /**
     * Built by receiptUpdates, keyed by local receipt ID, and passed to applySyncWrite. The amount
     * is converted to Double.
     */
    internal data class ReceiptUpdate(
        val status: String,
        val evidence: String,
        val rail: String,
        val amount: Double,
    )
}
