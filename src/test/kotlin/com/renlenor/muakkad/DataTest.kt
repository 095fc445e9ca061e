package com.renlenor.muakkad

import android.content.Context
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringSetPreferencesKey
import com.renlenor.muakkad.data.AppDatabase
import com.renlenor.muakkad.data.AppPreferences
import com.renlenor.muakkad.data.AuthService
import com.renlenor.muakkad.data.GoogleTokenExchangeException
import com.renlenor.muakkad.data.MatchResultEntity
import com.renlenor.muakkad.data.store
import com.renlenor.muakkad.stubs.AndroidKeyStoreStandIn
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class DataTest {
    private lateinit var context: Context
    private val prefs by lazy { AppPreferences(context) }

    @Before
    fun setUp() {
        context = Host.prepareForTest()
    }

    @Test
    fun matchResultFiguresCountTheirDecisionsSince() = runBlocking {
        val results = AppDatabase.get(context).matchResults()
        val since = System.currentTimeMillis() - 1_000
        results.insert(MatchResultEntity(requestId = "r1", decision = "confirmed", receiptSha256 = "h1", receiptReceivedAt = null, amount = 100.0))
        results.insert(MatchResultEntity(requestId = "r2", decision = "manual_review", receiptSha256 = "h2", receiptReceivedAt = 1L, amount = 5.0))
        results.insert(MatchResultEntity(requestId = "r3", decision = "rejected", receiptSha256 = null, receiptReceivedAt = null, amount = 7.0, createdAt = since - 1))
        // Confirmed figures count only what the server has confirmed (synced).
        assertEquals(0, results.observeConfirmedSince(since).first())
        results.setServerStatuses(listOf("r1", "r3"), "confirmed")
        assertEquals(1, results.observeConfirmedSince(since).first())
        assertEquals(100.0, results.observeAmountSince(since).first(), 0.0)
        assertEquals(1, results.observeManualReviewSince(since).first())
        assertEquals(0, results.observeRejectedSince(since).first())
    }

    @Test
    fun allowedSendersBelongToTheirAccount() = runBlocking {
        context.store.edit { it[stringSetPreferencesKey("allowed_senders")] = setOf("LEGACY") }
        prefs.setSession("a1", "r1", 3600, "user-1")
        prefs.addAllowedSender("BANK")
        assertEquals(setOf("LEGACY", "BANK"), prefs.allowedSenders())
        prefs.setSession("a2", "r2", 3600, "user-2")
        assertEquals(emptySet<String>(), prefs.allowedSenders())
        prefs.setSession("a1", "r1", 3600, "user-1")
        prefs.removeAllowedSender("LEGACY")
        assertEquals(setOf("BANK"), prefs.allowedSenders())
    }

    @Test
    fun sessionIsKeptEncryptedAndReadsSignedOutOnceItNoLongerDecrypts() = runBlocking {
        prefs.setSession("secret-token", "secret-refresh", 3600, "user-1")
        assertEquals("secret-token", AppPreferences(context).accessToken())
        AndroidKeyStoreStandIn.clear()
        assertNull(AppPreferences(context).accessToken())
        assertNull(prefs.refreshToken())
    }

    @Test
    fun signingInAsAnotherAccountClearsTheOldAccountsDataFirst() {
        val backend = TestBackend().start()
        try {
            val auth = AuthService(prefs)
            var cleared = 0
            runBlocking {
                prefs.setSession("a0", "r0", 3600, "user-0")
                auth.loginWithGoogle("id-token", "nonce") { cleared++ }
                auth.loginWithGoogle("id-token", "nonce") { cleared++ }
            }
            assertEquals(1, cleared)
            assertEquals("user-1", runBlocking { prefs.accountId() })
            backend.exchangeStatus = 401
            val refused = assertThrows(GoogleTokenExchangeException::class.java) {
                runBlocking { auth.loginWithGoogle("id-token", "nonce") {} }
            }
            assertEquals(401, refused.statusCode)
        } finally {
            backend.stop()
        }
    }
}
