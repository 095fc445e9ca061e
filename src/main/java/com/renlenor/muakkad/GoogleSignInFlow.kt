package com.renlenor.muakkad

import android.util.Log
import androidx.activity.ComponentActivity
import androidx.compose.runtime.MutableState
import androidx.credentials.CredentialManager
import androidx.credentials.GetCredentialRequest
import androidx.credentials.exceptions.GetCredentialCancellationException
import androidx.credentials.exceptions.GetCredentialException
import androidx.credentials.exceptions.GetCredentialInterruptedException
import com.google.android.libraries.identity.googleid.GetGoogleIdOption
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential
import com.google.android.libraries.identity.googleid.GoogleIdTokenParsingException
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.Base64
import kotlin.coroutines.cancellation.CancellationException

/**
 * Runs one Google sign-in attempt. Cancellation and interruption stay silent, and every other
 * failure is logged and reports signInFailedMessage.
 */
internal suspend fun googleSignInFlow(
    onSignInStarted: () -> Unit,
    submit: (String, String) -> Unit,
    credentialManager: CredentialManager,
    activity: ComponentActivity,
    onError: (String) -> Unit,
    signInFailedMessage: String,
    selectingAccount: MutableState<Boolean>,
) {
    onSignInStarted()
    selectingAccount.value = true
    // A fresh nonce for each attempt is passed to both the request and submit.
    val nonce = newGoogleNonce()
    // The cancellation and interruption catches must precede the GetCredentialException catch, or
    // they would never be reached.
    try {
        val idToken = requestGoogleIdToken(credentialManager, activity, nonce)
        submit(idToken, nonce)
    } catch (_: GetCredentialCancellationException) {
        // The user dismissed the account picker; nothing to report.
    } catch (_: GetCredentialInterruptedException) {
        // The request was interrupted; nothing to report.
    } catch (error: GoogleIdTokenParsingException) {
        Log.e("MuakkadAuth", "Google returned an invalid ID token", error)
        onError(signInFailedMessage)
    } catch (error: GetCredentialException) {
        Log.e("MuakkadAuth", "Credential Manager sign-in failed: ${error.type}", error)
        onError(signInFailedMessage)
    } catch (error: CancellationException) {
        // The calling scope was cancelled, e.g. the user left the screen; pass it on.
        throw error
    } catch (error: Exception) {
        Log.e("MuakkadAuth", "Unexpected Google sign-in failure", error)
        onError(signInFailedMessage)
    } finally {
        // Clears the picker flag on every outcome, including the silent ones.
        selectingAccount.value = false
    }
}

/** A fresh random nonce for one sign-in attempt. */
internal fun newGoogleNonce(): String =
    Base64.getUrlEncoder().withoutPadding().encodeToString(ByteArray(32).also(SecureRandom()::nextBytes))

/**
 * Asks Credential Manager for a Google ID token. The request carries the SHA-256 hex of the raw
 * nonce; the auth server checks it against the raw nonce that submit sends.
 */
internal suspend fun requestGoogleIdToken(
    credentialManager: CredentialManager,
    activity: ComponentActivity,
    nonce: String,
): String {
    val hashedNonce = MessageDigest.getInstance("SHA-256").digest(nonce.toByteArray(Charsets.UTF_8))
        .joinToString("") { "%02x".format(it) }
    val option = GetGoogleIdOption.Builder()
        .setServerClientId(BuildConfig.GOOGLE_SERVER_CLIENT_ID)
        .setFilterByAuthorizedAccounts(false)
        .setNonce(hashedNonce)
        .build()
    val request = GetCredentialRequest.Builder().addCredentialOption(option).build()
    val credential = credentialManager.getCredential(activity, request).credential
    check(credential.type == GoogleIdTokenCredential.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL) {
        "Unexpected credential type ${credential.type}"
    }
    return GoogleIdTokenCredential.createFrom(credential.data).idToken
}
