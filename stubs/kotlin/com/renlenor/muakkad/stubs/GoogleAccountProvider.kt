/*
 * Answers a GetGoogleIdOption request with a token for one fixed account, with no account chooser;
 * other get requests fail, creation always fails and clearing always succeeds.
 */
package com.renlenor.muakkad.stubs

import android.content.Context
import android.os.CancellationSignal
import android.util.Base64
import androidx.credentials.ClearCredentialStateRequest
import androidx.credentials.CreateCredentialRequest
import androidx.credentials.CreateCredentialResponse
import androidx.credentials.CredentialManagerCallback
import androidx.credentials.CredentialProvider
import androidx.credentials.GetCredentialRequest
import androidx.credentials.GetCredentialResponse
import androidx.credentials.exceptions.ClearCredentialException
import androidx.credentials.exceptions.CreateCredentialException
import androidx.credentials.exceptions.CreateCredentialUnsupportedException
import androidx.credentials.exceptions.GetCredentialException
import androidx.credentials.exceptions.NoCredentialException
import com.google.android.libraries.identity.googleid.GetGoogleIdOption
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential
import java.util.concurrent.Executor
import org.json.JSONObject

/**
 * Stand-in for the Google account provider (a sign-in service) that Google Play services brings on
 * a device. Credential Manager finds it through the CREDENTIAL_PROVIDER_KEY service entry that the
 * host side registers, and it answers a Google ID request with a Google ID token credential for one fixed test account: an
 * unsigned JWT carrying sub, email and the nonce that the request gave.
 */
class GoogleAccountProvider(@Suppress("UNUSED_PARAMETER") context: Context) : CredentialProvider {
    override fun isAvailableOnDevice(): Boolean = true

    override fun onGetCredential(
        context: Context,
        request: GetCredentialRequest,
        cancellationSignal: CancellationSignal?,
        executor: Executor,
        callback: CredentialManagerCallback<GetCredentialResponse, GetCredentialException>,
    ) {
        val option = request.credentialOptions.filterIsInstance<GetGoogleIdOption>().firstOrNull()
        executor.execute {
            if (option == null) {
                callback.onError(NoCredentialException("Only Google ID requests are answered"))
            } else {
                val claims = JSONObject()
                    .put("iss", "https://accounts.google.com")
                    .put("aud", option.serverClientId)
                    .put("sub", ACCOUNT_ID)
                    .put("email", ACCOUNT_EMAIL)
                    .put("nonce", option.nonce)
                // The token is unsigned, with header alg none and an empty signature part, unlike
                // the RS256 tokens Google signs, so a server that verifies the signature rejects
                // it.
                val idToken = part("""{"alg":"none","typ":"JWT"}""") + "." + part(claims.toString()) + "."
                val credential = GoogleIdTokenCredential.Builder().setId(ACCOUNT_EMAIL).setIdToken(idToken).build()
                callback.onResult(GetCredentialResponse(credential))
            }
        }
    }

    override fun onCreateCredential(
        context: Context,
        request: CreateCredentialRequest,
        cancellationSignal: CancellationSignal?,
        executor: Executor,
        callback: CredentialManagerCallback<CreateCredentialResponse, CreateCredentialException>,
    ) {
        executor.execute { callback.onError(CreateCredentialUnsupportedException("Not supported")) }
    }

    override fun onClearCredential(
        request: ClearCredentialStateRequest,
        cancellationSignal: CancellationSignal?,
        executor: Executor,
        callback: CredentialManagerCallback<Void?, ClearCredentialException>,
    ) {
        executor.execute { callback.onResult(null) }
    }

    private fun part(text: String) =
        Base64.encodeToString(text.toByteArray(), Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP)

    companion object {
        const val ACCOUNT_ID = "stand-in-google-user"
        const val ACCOUNT_EMAIL = "merchant@example.com"
    }
}
