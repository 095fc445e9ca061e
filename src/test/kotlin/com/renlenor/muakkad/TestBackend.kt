/*
 * Serves canned auth, remote-config and backend answers from a MockWebServer on localhost port
 * 8787, recording each request for tests to inspect. The public fields are knobs tests set before
 * the app calls: status codes, the subscription and statuses JSON, versions, and accepted tokens.
 * dispatch routes by path prefix. Token exchange, refresh, logout and remote config answer without
 * a bearer, and every other path first needs an accepted token. Each issued session adds a new
 * access and refresh token pair numbered by a shared counter.
 */
package com.renlenor.muakkad

import java.net.InetAddress
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest

/**
 * The auth server and backend as tests need them, on the address the build's settings name. Only
 * here may the subscription answer paid.
 */
class TestBackend : Dispatcher() {
    private val server = MockWebServer()
    /** Each request's path and body. */
    val requests = CopyOnWriteArrayList<Pair<String, String>>()
    val validTokens: MutableSet<String> = mutableSetOf("access-1")
    /**
     * Maps each refresh token to its user; a token is removed when redeemed, so each works once.
     */
    val refreshTokens: MutableMap<String, String> = mutableMapOf("refresh-1" to "user-1")
    var exchangeStatus = 200
    var acceptTokens = true
    var subscriptionCode = 200
    var subscription = """{"active": false, "collector_upload_allowed": false}"""
    var receiptsStatus = 200
    var statuses = "[]"
    var latestVersion = "1.0.0"
    var minimumVersion = "1.0.0"
    /**
     * Starts at 1 and is bumped before use, so the first issued session is access-2 and refresh-2.
     */
    private var issued = 1

    fun start() = apply {
        server.dispatcher = this
        // The fixed port allows only one started backend at a time.
        server.start(InetAddress.getByName("localhost"), 8787)
    }

    fun stop() = server.shutdown()

    /**
     * Drops query strings, so /auth/v1/token?grant_type=refresh_token becomes /auth/v1/token.
     */
    fun paths() = requests.map { it.first.substringBefore('?') }

    override fun dispatch(request: RecordedRequest): MockResponse {
        val path = request.path!!
        val body = request.body.readUtf8()
        // Recorded before routing, so refused and unknown requests are logged too.
        requests += path to body
        val bearer = request.getHeader("Authorization")?.removePrefix("Bearer ")
        return when {
            path.startsWith("/auth/v1/token?grant_type=id_token") ->
                if (exchangeStatus == 200) session("user-1") else json("""{"error":"refused"}""", exchangeStatus)
            path.startsWith("/auth/v1/token?grant_type=refresh_token") -> {
                val token = Json.parseToJsonElement(body).jsonObject["refresh_token"]!!.jsonPrimitive.content
                // An unknown or already redeemed refresh token gets 400.
                refreshTokens.remove(token)?.let(::session) ?: json("""{"error":"invalid"}""", 400)
            }
            path.startsWith("/auth/v1/logout") -> MockResponse().setResponseCode(204)
            path.startsWith("/v1/remote-config") -> json(
                """{"latest_version":"$latestVersion","minimum_version":"$minimumVersion",""" +
                    """"store_url":"http://localhost:8787/store","platform":"android"}""",
            )
            // This check follows the open routes. With acceptTokens false or an unknown bearer,
            // every later path gets 401, even an unknown one.
            !acceptTokens || bearer !in validTokens -> json("""{"error":"unauthorized"}""", 401)
            path.startsWith("/v1/dashboard/subscription") -> json(subscription, subscriptionCode)
            path.startsWith("/v1/device/receipts") -> if (receiptsStatus != 200) {
                json("{}", receiptsStatus)
            } else {
                val ids = Json.parseToJsonElement(body).jsonObject["receipts"]!!.jsonArray
                    .map { it.jsonObject["local_receipt_id"]!!.jsonPrimitive.content }
                // Echoes every uploaded local id back as stored.
                json("""{"stored_local_receipt_ids":${ids.joinToString(",", "[", "]") { "\"$it\"" }}}""")
            }
            path.startsWith("/v1/device/payment-statuses") -> json(statuses)
            else -> MockResponse().setResponseCode(404)
        }
    }

    private fun session(user: String): MockResponse {
        issued++
        validTokens += "access-$issued"
        refreshTokens["refresh-$issued"] = user
        return json(
            """{"access_token":"access-$issued","refresh_token":"refresh-$issued","expires_in":3600,""" +
                """"user":{"id":"$user","email":"merchant@example.com"}}""",
        )
    }

    private fun json(body: String, code: Int = 200) =
        MockResponse().setResponseCode(code).setHeader("Content-Type", "application/json").setBody(body)
}
