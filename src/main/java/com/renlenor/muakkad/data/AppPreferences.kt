/*
 * Stores the signed-in session, per-account installation ids, allowed senders and collector upload
 * settings in one Preferences DataStore. Flows expose live values to observers, while the suspend
 * getters read one snapshot with first(). Each write goes through edit, which applies its whole
 * block atomically, so setSession can compare the stored account with the new one and clear
 * collector settings in the same step that saves the new tokens. Tokens pass through TokenCipher
 * on write and on the suspend reads, and sender sets are handled by AccountSenderPreferences.
 */
package com.renlenor.muakkad.data

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.intPreferencesKey
import androidx.datastore.preferences.core.longPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.core.stringSetPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import java.util.UUID
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map

/**
 * The delegate gives one DataStore per process for this file name; two DataStores on one file
 * would fail, so all access goes through this property.
 */
val Context.store: DataStore<Preferences> by preferencesDataStore(name = "muakkad")

class AppPreferences(appContext: Context) {
    // Holding the application context keeps a passed Activity from being retained by the
    // long-lived flows.
    private val context = appContext.applicationContext

    private val tokenKey = stringPreferencesKey("access_token")
    private val refreshKey = stringPreferencesKey("refresh_token")
    private val expiryKey = longPreferencesKey("token_expiry")
    private val emailKey = stringPreferencesKey("account_email")
    private val accountKey = stringPreferencesKey("installation_account_id")
    // Holds a device-wide id that is used only while no account is stored; accounts get keys from
    // installationKey.
    private val installKey = stringPreferencesKey("installation_id")
    private val migratedKey = booleanPreferencesKey("exact_receipt_statuses_applied")
    private val collectorUntilKey = longPreferencesKey("collector_upload_until")
    private val collectorActiveKey = booleanPreferencesKey("subscription_active")
    private val windowsKey = stringSetPreferencesKey("collector_receipt_windows")
    private val retentionKey = intPreferencesKey("receipt_retention_days")
    private val lookbackKey = intPreferencesKey("receipt_upload_lookback_seconds")

    val accessTokenFlow: Flow<String?> = context.store.data.map { it[tokenKey] }
    val accountEmailFlow: Flow<String?> = context.store.data.map { it[emailKey] }
    val subscriptionActiveFlow: Flow<Boolean?> = context.store.data.map { it[collectorActiveKey] }
    // distinctUntilChanged stops new emissions when other preferences change but the sender set
    // stays equal.
    val allowedSendersFlow: Flow<Set<String>> = context.store.data
        .map { AccountSenderPreferences.get(it) }
        .distinctUntilChanged()

    suspend fun accessToken(): String? =
        context.store.data.first()[tokenKey]?.let(TokenCipher::decrypt)

    suspend fun accountId(): String? = context.store.data.first()[accountKey]

    suspend fun refreshToken(): String? =
        context.store.data.first()[refreshKey]?.let(TokenCipher::decrypt)

    // 0L when unset, which is earlier than any current epoch-millisecond time.
    suspend fun tokenExpiry(): Long = context.store.data.first()[expiryKey] ?: 0L

    suspend fun setSession(access: String, refresh: String, expiresInSeconds: Long, userId: String, email: String? = null) =
        context.store.edit { prefs ->
            val previousUserId = prefs[accountKey]
            // Runs before the account check, while accountKey still holds the previous id.
            AccountSenderPreferences.migrate(prefs, userId)
            // A new account, including the first sign-in when no id is stored, clears collector
            // settings and the migration flag. Signing in again as the same user keeps them.
            if (previousUserId != userId) {
                prefs.remove(collectorUntilKey)
                prefs.remove(collectorActiveKey)
                prefs.remove(windowsKey)
                prefs.remove(retentionKey)
                prefs.remove(lookbackKey)
                prefs.remove(migratedKey)
            }
            prefs[tokenKey] = TokenCipher.encrypt(access)
            prefs[refreshKey] = TokenCipher.encrypt(refresh)
            // Absolute expiry in epoch ms: with now = 1,000,000 and expiresInSeconds = 3600, the
            // stored value is 4,600,000.
            prefs[expiryKey] = System.currentTimeMillis() + expiresInSeconds * 1000L
            prefs[accountKey] = userId
            val installIdKey = installationKey(userId)
            // An existing id for this user is kept, so signing back in reuses it.
            if (prefs[installIdKey] == null) prefs[installIdKey] = UUID.randomUUID().toString()
            // A null or blank email removes the stored one instead of leaving a stale address.
            if (email.isNullOrBlank()) prefs.remove(emailKey) else prefs[emailKey] = email
        }

    // Signing out keeps accountKey, installation ids and the migration flag.
    suspend fun clearAccessToken() = context.store.edit {
        it.remove(tokenKey)
        it.remove(refreshKey)
        it.remove(expiryKey)
        it.remove(emailKey)
        it.remove(collectorUntilKey)
        it.remove(collectorActiveKey)
        it.remove(windowsKey)
        it.remove(retentionKey)
        it.remove(lookbackKey)
    }

    suspend fun collectorUploadUntil(): Long? = context.store.data.first()[collectorUntilKey]
    suspend fun receiptRetentionDays(): Int? = context.store.data.first()[retentionKey]
    suspend fun receiptUploadLookbackSeconds(): Int? = context.store.data.first()[lookbackKey]

    suspend fun collectorWindowsKnown(): Boolean {
        val data = context.store.data.first()
        // Both values are needed; setCollectorState writes them together.
        return data[windowsKey] != null && data[lookbackKey] != null
    }

    suspend fun collectorReceiptWindows(): List<Pair<Long, Long>>? {
        val values = context.store.data.first()[windowsKey] ?: return null
        // "*" means unrestricted and returns null. "!" splits into one part and is dropped, which
        // gives an empty list. "10:20" becomes (10, 20), while "10-20" is skipped.
        if ("*" in values) return null
        return values.mapNotNull { value ->
            val parts = value.split(':')
            if (parts.size != 2) return@mapNotNull null
            val start = parts[0].toLongOrNull() ?: return@mapNotNull null
            val end = parts[1].toLongOrNull() ?: return@mapNotNull null
            start to end
        }
    }

    suspend fun invalidateCollectorPermission() = context.store.edit {
        it.remove(collectorUntilKey)
    }

    // The default lookback is 48h30m, or 174,600 s. Retention is raised to at least 1 and lookback
    // to at least 0, so a retention of 0 is stored as 1.
    suspend fun setCollectorState(
        active: Boolean,
        uploadUntil: Long,
        windows: List<Pair<Long, Long>>? = null,
        retentionDays: Int = 30,
        lookbackSeconds: Int = 48 * 60 * 60 + 30 * 60,
    ) = context.store.edit {
        it[collectorActiveKey] = active
        it[collectorUntilKey] = uploadUntil
        // "*" means no window restriction, "!" means no windows at all
        it[windowsKey] = when {
            // A set is stored, so duplicate windows collapse into one and their order is not kept.
            windows == null -> setOf("*")
            windows.isEmpty() -> setOf("!")
            else -> windows.map { (start, end) -> "$start:$end" }.toSet()
        }
        it[retentionKey] = retentionDays.coerceAtLeast(1)
        it[lookbackKey] = lookbackSeconds.coerceAtLeast(0)
    }

    // Unlike clearAccessToken, this leaves tokens and email in place.
    suspend fun clearCollectorState() = context.store.edit {
        it.remove(collectorActiveKey)
        it.remove(collectorUntilKey)
        it.remove(windowsKey)
        it.remove(retentionKey)
        it.remove(lookbackKey)
    }

    // With no account stored, returns one device-wide id and creates it on first use. With an
    // account, the edit writes only if the key is still absent and the value is then read again,
    // so concurrent callers return the stored id.
    suspend fun installationId(): String {
        val data = context.store.data.first()
        val account = data[accountKey]
        if (account == null) {
            val legacy = data[installKey]
            if (legacy != null) return legacy
            val id = UUID.randomUUID().toString()
            context.store.edit { it[installKey] = id }
            return id
        }
        val key = installationKey(account)
        data[key]?.let { return it }
        val id = UUID.randomUUID().toString()
        context.store.edit { if (it[key] == null) it[key] = id }
        return context.store.data.first()[key] ?: id
    }

    suspend fun allowedSenders(): Set<String> =
        AccountSenderPreferences.get(context.store.data.first())

    suspend fun addAllowedSender(sender: String) {
        context.store.edit { AccountSenderPreferences.add(it, sender) }
    }

    suspend fun removeAllowedSender(sender: String) =
        context.store.edit { AccountSenderPreferences.remove(it, sender) }

    // An unset flag counts as not done; setSession clears the flag when the account changes.
    suspend fun needsExactReceiptStatusMigration(): Boolean =
        context.store.data.first()[migratedKey] != true

    suspend fun markExactReceiptStatusMigrationDone() {
        context.store.edit { it[migratedKey] = true }
    }

    // Namespacing by user id gives each account on the device its own installation id.
    private fun installationKey(userId: String) = stringPreferencesKey("installation_id_$userId")
}
