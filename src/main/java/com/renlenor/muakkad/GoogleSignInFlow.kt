package com.renlenor.muakkad

import android.util.Log
import androidx.activity.ComponentActivity
import androidx.compose.runtime.MutableState
import androidx.credentials.CredentialManager
import androidx.credentials.exceptions.GetCredentialCancellationException
import androidx.credentials.exceptions.GetCredentialException
import androidx.credentials.exceptions.GetCredentialInterruptedException
import com.google.android.libraries.identity.googleid.GoogleIdTokenParsingException

/**
 * Runs one Google sign-in attempt. Cancellation and interruption stay silent, and every other
 * failure is logged and reports signInFailedMessage.
 */
private suspend fun googleSignInFlow(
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
    } catch (error: Exception) {
        Log.e("MuakkadAuth", "Unexpected Google sign-in failure", error)
        onError(signInFailedMessage)
    } finally {
        // Clears the picker flag on every outcome, including the silent ones.
        selectingAccount.value = false
    }
}
