/*
 * Feeds hand-built SMS broadcasts to the app under Robolectric and checks which receipts reach the
 * Room database. setUp saves a session and one allowed sender. pdu encodes a message as raw 3GPP
 * bytes, receive sends those bytes in an SMS_RECEIVED broadcast and runs the main looper, and
 * stored polls the database. The tests check that multipart messages are joined, that a repeated
 * body adds no row, and that other senders or a missing session store nothing.
 */
package com.renlenor.muakkad

import android.content.Context
import android.content.Intent
import android.os.Looper
import android.provider.Telephony
import androidx.work.WorkManager
import com.renlenor.muakkad.data.AppDatabase
import com.renlenor.muakkad.data.AppPreferences
import com.renlenor.muakkad.data.ReceiptEntity
import java.io.ByteArrayOutputStream
import java.time.ZoneOffset
import java.time.ZonedDateTime
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SmsCaptureTest {
    private lateinit var context: Context
    private val prefs by lazy { AppPreferences(context) }
    /**
     * A fixed UTC instant, so the seconds offsets in the tests map to exact stored timestamps.
     */
    private val sent = ZonedDateTime.of(2026, 12, 16, 10, 0, 0, 0, ZoneOffset.UTC)

    @Before
    fun setUp() {
        context = Host.prepareForTest()
        runBlocking {
            prefs.setSession("access-1", "refresh-1", 3600, "user-1")
            prefs.addAllowedSender("01012345678")
        }
    }

    /** A 3GPP SMS-DELIVER PDU in UCS-2, with a concatenation header when it is one part of several. */
    private fun pdu(sender: String, text: String, at: ZonedDateTime, part: Int = 0, parts: Int = 0): ByteArray {
        val out = ByteArrayOutputStream()
        out.write(0x00)
        // 0x04 marks an SMS-DELIVER with no more messages to send. 0x44 also sets the bit saying
        // the user data starts with a header.
        out.write(if (parts > 0) 0x44 else 0x04)
        val digits = sender.filter(Char::isDigit)
        out.write(digits.length)
        out.write(0x91)
        (digits + "F").chunked(2).filter { it.length == 2 }.forEach { out.write(("" + it[1] + it[0]).toInt(16)) }
        out.write(0x00)
        // Data coding 0x08 selects UCS-2, matching the UTF-16BE body below.
        out.write(0x08)
        listOf(at.year % 100, at.monthValue, at.dayOfMonth, at.hour, at.minute, at.second, 0)
            .forEach { out.write((it % 10) * 16 + it / 10) }
        val body = text.toByteArray(Charsets.UTF_16BE)
        // Concatenation header: 5 header bytes, then element 0 with 3 data bytes, reference 42
        // shared by all parts, the part count, and this part's number.
        val header = if (parts > 0) byteArrayOf(5, 0, 3, 42, parts.toByte(), part.toByte()) else ByteArray(0)
        out.write(header.size + body.size)
        out.write(header)
        out.write(body)
        return out.toByteArray()
    }

    private fun receive(vararg pdus: ByteArray) {
        // The raw parts travel as an Object array under pdus, with format 3gpp, the layout the
        // platform's SMS intent parser reads.
        val intent = Intent(Telephony.Sms.Intents.SMS_RECEIVED_ACTION)
            .putExtra("pdus", arrayOf<Any>(*pdus))
            .putExtra("format", "3gpp")
        context.sendBroadcast(intent)
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun stored(count: Int): List<ReceiptEntity> {
        val receipts = AppDatabase.get(context).receipts()
        // Polls up to 100 times at 50 ms, about 5 seconds. Asking for more rows than expected, as
        // stored(3) and stored(1) do, waits the whole time and then returns what exists.
        repeat(100) {
            val rows = runBlocking { receipts.observeLatest().first() }
            if (rows.size >= count) return rows
            Thread.sleep(50)
        }
        return runBlocking { receipts.observeLatest().first() }
    }

    @Test
    fun paymentMessagesBecomeOneReceiptPerBodyAndQueueASync() {
        receive(
            pdu("+201012345678", "Payment received EGP 1,250.00 from ", sent.plusSeconds(5), 1, 2),
            pdu("+201012345678", "01098765432 ref 7788990011", sent.plusSeconds(3), 2, 2),
        )
        receive(pdu("+201012345678", "Transfer 300.50 EGP ref 1234567890", sent))
        val rows = stored(2).associateBy { it.numberTokens }
        val joined = rows.getValue("1,250.00 01098765432 7788990011")
        assertEquals("Payment received EGP 1,250.00 from 01098765432 ref 7788990011", joined.messageBody)
        // The joined receipt keeps the earlier part's time, sent plus 3 seconds.
        assertEquals(sent.plusSeconds(3).toInstant().toEpochMilli(), joined.smsTimestamp)
        assertEquals(listOf("pending", "pending"), rows.values.map { it.paymentStatus })
        assertEquals(setOf("300.50 1234567890", "1,250.00 01098765432 7788990011"), rows.keys)
        val queued = WorkManager.getInstance(context).getWorkInfosForUniqueWork("match-sync").get()
        assertTrue(queued.isNotEmpty())

        receive(pdu("+201012345678", "Transfer 300.50 EGP ref 1234567890", sent.plusSeconds(60)))
        Thread.sleep(500)
        assertEquals(2, stored(3).size)
    }

    @Test
    fun messagesFromOtherSendersOrWithoutASessionStoreNothing() {
        receive(pdu("+201155555555", "Transfer 300.50 EGP ref 1234567890", sent))
        // The first message's sender is not allowed, and the second arrives after the access token
        // is cleared.
        runBlocking { prefs.clearAccessToken() }
        receive(pdu("+201012345678", "Transfer 300.50 EGP ref 1234567890", sent))
        Thread.sleep(1000)
        assertEquals(0, stored(1).size)
    }
}
