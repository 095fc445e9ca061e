package com.renlenor.muakkad.data

import androidx.datastore.preferences.core.MutablePreferences
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.core.stringSetPreferencesKey

/**
 * Allowed senders are kept per account, under a key that carries the account id AppPreferences
 * stores under installation_account_id.
 */
object AccountSenderPreferences {
    private val accountKey = stringPreferencesKey("installation_account_id")
    private val sharedKey = stringSetPreferencesKey("allowed_senders")

    private fun key(accountId: String) = stringSetPreferencesKey("allowed_senders_$accountId")

    /** The signed-in account's senders; empty when no account is stored. */
    fun get(prefs: Preferences): Set<String> = prefs[accountKey]?.let { prefs[key(it)] }.orEmpty()

    fun add(prefs: MutablePreferences, sender: String) {
        val account = prefs[accountKey] ?: return
        prefs[key(account)] = get(prefs) + sender
    }

    fun remove(prefs: MutablePreferences, sender: String) {
        val account = prefs[accountKey] ?: return
        prefs[key(account)] = get(prefs) - sender
    }

    /** Hands senders kept under the account-independent key to a user who has none yet. */
    fun migrate(prefs: MutablePreferences, userId: String) {
        val shared = prefs[sharedKey] ?: return
        if (prefs[key(userId)] == null) prefs[key(userId)] = shared
        prefs.remove(sharedKey)
    }
}
