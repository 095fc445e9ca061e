package com.renlenor.muakkad.data

import com.renlenor.muakkad.BuildConfig
import com.renlenor.muakkad.sync.CollectorSessionExpired
import com.renlenor.muakkad.util.awaitResponse
import kotlinx.coroutines.flow.first
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response

/** The session with the auth server: Google token exchange, refresh and sign-out. */
class AuthService(private val prefs: AppPreferences) {
    private val json = Json { ignoreUnknownKeys = true }

    suspend fun loginWithGoogle(idToken: String, nonce: String, onAccountChange: suspend () -> Unit) {
        val body = json.encodeToString(GoogleLoginBody.serializer(), GoogleLoginBody("google", idToken, nonce))
        val login = post("auth/v1/token?grant_type=id_token", body).use { response ->
            if (!response.isSuccessful) throw GoogleTokenExchangeException(response.code)
            json.decodeFromString(LoginResponse.serializer(), response.body!!.string())
        }
        val user = checkNotNull(login.user) { "The token exchange returned no user" }
        val storedAccount = prefs.accountId()
        if (storedAccount != null && storedAccount != user.id) onAccountChange()
        prefs.setSession(login.accessToken, login.refreshToken, login.expiresIn, user.id, user.email)
    }

    /** The stored access token, refreshed first when it has expired and refreshIfExpired is set. */
    suspend fun validAccessToken(refreshIfExpired: Boolean): String {
        val token = prefs.accessToken() ?: throw CollectorSessionExpired()
        if (!refreshIfExpired || prefs.tokenExpiry() > System.currentTimeMillis()) return token
        return refresh() ?: throw CollectorSessionExpired()
    }

    /** Exchanges the stored refresh token for a new session; null when there is none or it is refused. */
    suspend fun refresh(): String? {
        val refreshToken = prefs.refreshToken() ?: return null
        val body = buildJsonObject { put("refresh_token", refreshToken) }.toString()
        val login = post("auth/v1/token?grant_type=refresh_token", body).use { response ->
            if (!response.isSuccessful) return null
            json.decodeFromString(LoginResponse.serializer(), response.body!!.string())
        }
        val userId = login.user?.id ?: prefs.accountId() ?: return null
        prefs.setSession(
            login.accessToken,
            login.refreshToken,
            login.expiresIn,
            userId,
            login.user?.email ?: prefs.accountEmailFlow.first(),
        )
        return login.accessToken
    }

    /** Clears the session only while the stored token is still the rejected one. */
    suspend fun clearRejectedAccessToken(token: String) {
        if (prefs.accessToken() == token) prefs.clearAccessToken()
    }

    suspend fun signOut() {
        prefs.accessToken()?.let { token ->
            // The server's answer does not matter: the local session is cleared either way.
            runCatching {
                val request = Request.Builder()
                    .url(BuildConfig.AUTH_URL + "auth/v1/logout")
                    .header("apikey", BuildConfig.AUTH_API_KEY)
                    .header("Authorization", "Bearer $token")
                    .post(ByteArray(0).toRequestBody())
                    .build()
                client.newCall(request).awaitResponse().close()
            }
        }
        prefs.clearAccessToken()
    }

    private suspend fun post(path: String, body: String): Response =
        client.newCall(
            Request.Builder()
                .url(BuildConfig.AUTH_URL + path)
                .header("apikey", BuildConfig.AUTH_API_KEY)
                .post(body.toRequestBody(JSON))
                .build(),
        ).awaitResponse()

    private companion object {
        val client = OkHttpClient()
        val JSON = "application/json".toMediaType()
    }
}
