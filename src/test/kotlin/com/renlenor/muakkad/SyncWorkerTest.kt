/*
 * Runs SyncWorker's doWork directly against the local TestBackend and checks what it writes to the
 * preferences and the Room database. setUp saves a session with the accepted token access-1. store
 * inserts receipts at chosen ages, paid switches the subscription answer to an active one with a
 * single receipt window, and backend.statuses sets the match results the server returns. The tests
 * cover the unpaid case, uploading and applying statuses, token refresh and session loss, a
 * refused upload, and server errors.
 */
package com.renlenor.muakkad

import android.content.Context
import androidx.work.ListenableWorker.Result
import androidx.work.testing.TestListenableWorkerBuilder
import androidx.work.workDataOf
import com.renlenor.muakkad.data.AppDatabase
import com.renlenor.muakkad.data.AppPreferences
import com.renlenor.muakkad.data.ReceiptEntity
import com.renlenor.muakkad.sync.SyncWorker
import java.time.Instant
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SyncWorkerTest {
    private val backend = TestBackend()
    private lateinit var context: Context
    private val prefs by lazy { AppPreferences(context) }
    private val receipts by lazy { AppDatabase.get(context).receipts() }
    /**
     * Captured once per test, so receipt ages are fixed offsets from the time the worker sees.
     */
    private val now = System.currentTimeMillis()
    private val hour = 3_600_000L

    @Before
    fun setUp() {
        context = Host.prepareForTest()
        backend.start()
        runBlocking { prefs.setSession("access-1", "refresh-1", 3600, "user-1", "merchant@example.com") }
    }

    @After
    fun tearDown() = backend.stop()

    /**
     * Building the worker directly skips WorkManager scheduling and constraints; manual_refresh
     * arrives as input data.
     */
    private fun sync(manual: Boolean = true) = runBlocking {
        TestListenableWorkerBuilder<SyncWorker>(context).setInputData(workDataOf("manual_refresh" to manual)).build().doWork()
    }

    private fun store(id: String, receivedAt: Long, evidence: String? = null) = runBlocking {
        receipts.insert(
            ReceiptEntity(id, "payment", "BANK", evidence, null, "EGP", receivedAt, "1,250.00 0123456789", "body $id",
                "hash-$id", 1, false, if (evidence == null) "pending" else "confirmed", now),
        )
    }

    private fun stored() = runBlocking { receipts.observeLatest().first() }.associateBy { it.id }

    /**
     * Active subscription with uploads allowed, one receipt window from windowStart to windowEnd
     * as ISO instants, 30 days of retention, and a 3600 second upload lookback.
     */
    private fun paid(windowStart: Long, windowEnd: Long) {
        backend.subscription = """{"active": true, "collector_upload_allowed": true, "collector_receipt_windows": """ +
            """[{"starts_at": "${Instant.ofEpochMilli(windowStart)}", "ends_at": "${Instant.ofEpochMilli(windowEnd)}"}], """ +
            """"receipt_retention_days": 30, "receipt_upload_lookback_seconds": 3600}"""
    }

    @Test
    fun unpaidSyncStoresTheCollectorStateUploadsNothingAndResetsLegacyStatusesOnce() {
        store("pending", now - hour)
        store("legacy", now - 2 * hour, evidence = "REF1")
        assertEquals(Result.success(), sync())
        assertEquals(false, runBlocking { prefs.subscriptionActiveFlow.first() })
        // An unpaid answer stores 0 as the upload limit.
        assertEquals(0L, runBlocking { prefs.collectorUploadUntil() })
        assertFalse("/v1/device/receipts" in backend.paths())
        val rows = stored()
        assertFalse(rows.getValue("pending").synced)
        // The legacy row loses its evidence and returns to pending. The migration flag is then
        // off, so the reset does not repeat.
        assertNull(rows.getValue("legacy").matchedEvidence)
        assertEquals("pending", rows.getValue("legacy").paymentStatus)
        assertFalse(runBlocking { prefs.needsExactReceiptStatusMigration() })
    }

    @Test
    fun paidSyncUploadsEligibleReceiptsAndAppliesMatchedStatuses() {
        // Worked ages: window is 72 hours old, inside its one-hour margins; recent is 10 minutes
        // old, inside the 1 hour lookback; outside is 48 hours old, in neither; expired is 40 days
        // old, past the 30 day retention.
        val inWindow = now - 72 * hour
        paid(inWindow - hour, inWindow + hour)
        store("window", inWindow)
        store("recent", now - hour / 6)
        store("outside", now - 48 * hour)
        store("expired", now - 40 * 24 * hour)
        val at = Instant.ofEpochMilli(inWindow).toString()
        backend.statuses = """[
            {"request_id": "r1", "status": "rejected", "receipt_sha256": "hash-window", "receipt_received_at": "$at", "amount": "150.00"},
            {"request_id": "r2", "status": "confirmed", "receipt_sha256": "hash-window", "receipt_received_at": "$at",
             "amount": "150.00", "evidence": "01012345678", "rail": "wallet"},
            {"request_id": "r3", "status": "confirmed", "receipt_sha256": "hash-recent", "receipt_received_at": "$at", "amount": "9.00"}
        ]"""
        assertEquals(Result.success(), sync())
        val upload = backend.requests.single { it.first == "/v1/device/receipts" }.second
        // The space-separated tokens are sent as a JSON array.
        assertTrue(upload.contains(""""number_tokens":["1,250.00","0123456789"]"""))
        val rows = stored()
        // expired is deleted, while outside is kept but left unsynced.
        assertEquals(setOf("window", "recent", "outside"), rows.keys)
        assertTrue(rows.getValue("window").synced && rows.getValue("recent").synced)
        assertFalse(rows.getValue("outside").synced)
        with(rows.getValue("window")) {
            assertEquals(listOf("confirmed", "01012345678", "wallet", 150.0), listOf(paymentStatus, matchedEvidence, rail, amount))
        }
        // r3 names hash-recent but carries the window receipt's time. The recent row stays
        // pending, yet r3's amount still counts below.
        assertEquals("pending", rows.getValue("recent").paymentStatus)
        val results = AppDatabase.get(context).matchResults()
        // r2 replaces r1, whose match result is for the same receipt.
        assertEquals(0, runBlocking { results.observeRejectedSince(0).first() })
        // 150 from r2 plus 9 from r3 gives 159.
        assertEquals(159.0, runBlocking { results.observeAmountSince(0).first() }, 0.0)
        // A later snapshot of the same request replaces its match result.
        backend.statuses = backend.statuses.replace("\"9.00\"", "\"12.00\"")
        assertEquals(Result.success(), sync())
        // With r3 at 12.00 the total is 150 plus 12, so 162 rather than 171.
        assertEquals(162.0, runBlocking { results.observeAmountSince(0).first() }, 0.0)
    }

    @Test
    fun unauthorizedCallIsRetriedOnceWithARefreshedToken() {
        // The first call gets 401. Refreshing with refresh-1 yields access-2, and the retried call
        // succeeds.
        backend.validTokens.remove("access-1")
        assertEquals(Result.success(), sync())
        assertEquals("access-2", runBlocking { prefs.accessToken() })
    }

    @Test
    fun secondUnauthorizedEndsTheSession() {
        // Every authorised call is refused, even after a refresh, so the worker fails and clears
        // the session.
        backend.acceptTokens = false
        assertEquals(Result.failure(), sync())
        assertNull(runBlocking { prefs.accessToken() })
    }

    @Test
    fun expiredTokenIsRefreshedBeforeTheSync() {
        // A negative lifetime leaves the token expired on saving, so the first request is the
        // refresh.
        runBlocking { prefs.setSession("access-1", "refresh-1", -1, "user-1", "merchant@example.com") }
        assertEquals(Result.success(), sync())
        assertEquals("/auth/v1/token", backend.paths().first())
        assertEquals("access-2", runBlocking { prefs.accessToken() })
        assertEquals("merchant@example.com", runBlocking { prefs.accountEmailFlow.first() })
    }

    @Test
    fun forbiddenUploadWithdrawsTheUploadPermission() {
        paid(now - hour, now + hour)
        backend.receiptsStatus = 403
        store("pending", now - hour / 2)
        assertEquals(Result.success(), sync())
        // A refused upload leaves the limit null, unlike the 0 an unpaid answer stores. The row
        // stays unsynced, yet the run still succeeds.
        assertNull(runBlocking { prefs.collectorUploadUntil() })
        assertFalse(stored().getValue("pending").synced)
    }

    @Test
    fun serverErrorRetriesAndMissingSessionFails() {
        backend.subscriptionCode = 503
        // A 503 from the subscription call asks for a retry, while a run without an access token
        // fails.
        assertEquals(Result.retry(), sync())
        runBlocking { prefs.clearAccessToken() }
        assertEquals(Result.failure(), sync())
    }
}
