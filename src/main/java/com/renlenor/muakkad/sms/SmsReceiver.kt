/*
 * Receives incoming SMS broadcasts and merges the parts from each sender into one body with one
 * timestamp. Each payment message that parses is stored as a pending receipt in the local
 * database. Parsing and storing run on an IO coroutine while goAsync keeps the broadcast alive.
 * Each capture holds the shared capture mutex, so its duplicate check and insert do not interleave
 * with other code that takes that lock. A sync is queued only when at least one receipt was
 * stored.
 */
package com.renlenor.muakkad.sms

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.provider.Telephony
import com.renlenor.muakkad.data.AppDatabase
import com.renlenor.muakkad.data.AppPreferences
import com.renlenor.muakkad.data.CollectorSession
import com.renlenor.muakkad.data.ReceiptEntity
import com.renlenor.muakkad.sync.SyncWorker
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.withLock

/**
 * Picks the earliest part timestamp that is positive and not after delivery, otherwise the
 * delivery time; e.g. parts [0, 500, 300] with deliveredAt 400 give 300, while parts that are all
 * 0 or all later give 400.
 */
fun serviceCenterTimestamp(partTimestamps: List<Long>, deliveredAt: Long) =
    partTimestamps.asSequence()
        .filter { it in 1..deliveredAt }
        .minOrNull()
        ?: deliveredAt

/** Turns each payment SMS from an allowed sender into one receipt and queues a sync. */
class SmsReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action != Telephony.Sms.Intents.SMS_RECEIVED_ACTION) return
        val deliveredAt = System.currentTimeMillis()
        // Null arrays and null parts are dropped, so an intent without messages yields no bodies
        // and nothing is stored.
        val messages = Telephony.Sms.Intents.getMessagesFromIntent(intent)?.filterNotNull().orEmpty()
        // The parts of one sender are joined into one body.
        val bodies = messages.groupBy { it.originatingAddress.orEmpty() }.map { (sender, parts) ->
            Triple(sender, parts.joinToString("") { it.messageBody.orEmpty() }, serviceCenterTimestamp(parts.map { it.timestampMillis }, deliveredAt))
        }
        val appContext = context.applicationContext
        // goAsync is called before onReceive returns, and finish in the finally block releases it
        // even when a capture throws.
        val pending = goAsync()
        CoroutineScope(Dispatchers.IO).launch {
            try {
                // Senders are captured one after another, so stored is the number of newly
                // inserted receipts.
                val stored = bodies.count { (sender, body, time) -> capture(appContext, sender, body, time) }
                if (stored > 0) SyncWorker.enqueueAfterSms(appContext)
            } finally {
                pending.finish()
            }
        }
    }

    private suspend fun capture(context: Context, sender: String, body: String, receivedAt: Long): Boolean =
        CollectorSession.captureMutex.withLock {
            val prefs = AppPreferences(context)
            if (prefs.accessToken() == null) return@withLock false
            // A null parse result skips the message; the allowed senders from preferences are
            // passed to the parser.
            val parsed = SmsParser.parse(sender, body, prefs.allowedSenders()) ?: return@withLock false
            val receipts = AppDatabase.get(context).receipts()
            // A body hash that is already stored marks a duplicate, which is ignored.
            if (receipts.hasBodyHash(parsed.hash)) return@withLock false
            // Amount and matched evidence start null, and the row starts unsynced with status
            // pending.
            receipts.insert(
                ReceiptEntity(
                    id = UUID.randomUUID().toString(),
                    rail = parsed.rail,
                    sender = sender,
                    matchedEvidence = null,
                    amount = null,
                    currency = "EGP",
                    smsTimestamp = receivedAt,
                    numberTokens = parsed.numberTokens.joinToString(" "),
                    messageBody = body,
                    bodySha256 = parsed.hash,
                    parserVersion = 1,
                    synced = false,
                    paymentStatus = "pending",
                    createdAt = System.currentTimeMillis(),
                ),
            )
            true
        }
}
