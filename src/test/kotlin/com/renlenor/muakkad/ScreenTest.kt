/*
 * Drives the app's main activity under Robolectric against a local TestBackend, then checks what
 * the Compose screen shows and what the app stores, starts and requests. Each test takes its
 * context from Host.prepareForTest and starts a fresh backend. It then launches the activity as
 * is, or first writes an English locale and a session so the activity opens signed in. Assertions
 * read Compose semantics through an empty compose rule, along with the backend's recorded
 * requests, the preferences, the Room database, and Robolectric's records of started services and
 * activities. Queued sync work only runs when runQueuedSyncs releases its constraints through the
 * WorkManager test driver.
 */
package com.renlenor.muakkad

import android.app.Application
import android.content.Context
import android.content.Intent
import android.os.CancellationSignal
import androidx.activity.ComponentActivity
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeDown
import androidx.credentials.ClearCredentialStateRequest
import androidx.credentials.CreateCredentialRequest
import androidx.credentials.CreateCredentialResponse
import androidx.credentials.CredentialManager
import androidx.credentials.CredentialManagerCallback
import androidx.credentials.GetCredentialRequest
import androidx.credentials.GetCredentialResponse
import androidx.credentials.PrepareGetCredentialResponse
import androidx.credentials.exceptions.ClearCredentialException
import androidx.credentials.exceptions.CreateCredentialException
import androidx.credentials.exceptions.GetCredentialCancellationException
import androidx.credentials.exceptions.GetCredentialException
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.test.core.app.ActivityScenario
import androidx.work.WorkManager
import androidx.work.testing.WorkManagerTestInitHelper
import com.renlenor.muakkad.data.AppDatabase
import com.renlenor.muakkad.data.AppPreferences
import com.renlenor.muakkad.data.ReceiptEntity
import com.renlenor.muakkad.data.store
import com.renlenor.muakkad.sync.PersistentMonitoringService
import java.security.MessageDigest
import java.util.Base64
import java.util.concurrent.Executor
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ScreenTest {
    /**
     * The rule is empty because ActivityScenario launches the activity. The rule only finds and
     * waits on the Compose content that activity shows.
     */
    @get:Rule
    val rule = createEmptyComposeRule()
    /**
     * A new backend is built for each test instance, so knobs such as exchangeStatus only affect
     * the current test and must be set before the activity makes the call they change.
     */
    private val backend = TestBackend()
    private lateinit var context: Context
    /**
     * Lazy because context is only assigned in setUp. Touching prefs earlier would fail on the
     * uninitialised lateinit.
     */
    private val prefs by lazy { AppPreferences(context) }

    @Before
    fun setUp() {
        context = Host.prepareForTest()
        backend.start()
    }

    /**
     * Shutting the server down lets the next test bind the same fixed port again.
     */
    @After
    fun tearDown() = backend.stop()

    /**
     * Each call starts a new MainActivity. A test that needs a restart closes the first scenario,
     * as languageSwitchIsKeptAcrossRestarts does with use.
     */
    private fun launch() = ActivityScenario.launch(MainActivity::class.java)

    private fun shown(text: String) = rule.onAllNodesWithTextPresent(text)

    /**
     * Polls for up to 10 seconds and fails the test if the text never appears.
     */
    private fun waitFor(text: String) = rule.waitUntil(10_000) { shown(text) }

    /**
     * Retries the scroll because the scrollable list or the wanted item may not be composed yet.
     * runCatching turns each failed attempt into another poll until the 10 second limit.
     */
    private fun scrollTo(text: String) =
        rule.waitUntil(10_000) { runCatching { rule.onNode(hasScrollAction()).performScrollToNode(hasText(text)) }.isSuccess }

    /**
     * commit writes synchronously, so the locale is stored before the activity starts. Tests that
     * expect English labels call this before launch.
     */
    private fun english() = context.getSharedPreferences("muakkad_ui", Context.MODE_PRIVATE).edit().putString("locale", "en").commit()

    /**
     * Skips the Google flow by saving a session directly. access-1 is a token the backend accepts,
     * and the email appearing on screen shows the signed-in view is up.
     */
    private fun signedIn(): ActivityScenario<MainActivity> {
        english()
        runBlocking { prefs.setSession("access-1", "refresh-1", 3600, "user-1", "merchant@example.com") }
        return launch().also { waitFor("merchant@example.com") }
    }

    private fun runQueuedSyncs() {
        // The test driver exists only when WorkManager was initialised for tests; otherwise the
        // non-null assertion throws.
        val driver = WorkManagerTestInitHelper.getTestDriver(context)!!
        // Only unfinished work under the match-sync name is released, so entries finished in
        // earlier runs are skipped.
        WorkManager.getInstance(context).getWorkInfosForUniqueWork("match-sync").get()
            .filter { !it.state.isFinished }
            .forEach { driver.setAllConstraintsMet(it.id) }
    }

    /**
     * Gives each row markers derived from its id: the list and dialog tests look for the BANK-<id>
     * text and the Body of <id> body. The flag after the count is true exactly when evidence is
     * given.
     */
    private fun receipt(id: String, evidence: String?, status: String, amount: Double?) = ReceiptEntity(
        id, "payment", "BANK-$id", evidence, amount, "EGP", System.currentTimeMillis(), "", "Body of $id",
        "hash-$id", 1, evidence != null, status, System.currentTimeMillis(),
    )

    @Test
    fun opensSignedOutInArabicRightToLeft() {
        launch()
        // No locale is written before launch, so this checks the layout the app opens with.
        waitFor("تسجيل الدخول باستخدام Google")
        // For a root 1080 pixels wide, the toggle's right edge must fall below 540, in the left
        // half.
        val toggle = rule.onNodeWithText("English").fetchSemanticsNode().boundsInRoot
        // The toggle is aligned to the end, which is the left side in a right-to-left layout.
        assertTrue(toggle.right < rule.onRoot().fetchSemanticsNode().boundsInRoot.width / 2)
    }

    @Test
    fun languageSwitchIsKeptAcrossRestarts() {
        // use closes the first scenario, so the second launch starts fresh and can only know the
        // choice from storage.
        launch().use {
            waitFor("English")
            rule.onNodeWithText("English").performClick()
            waitFor("Sign in with Google")
        }
        launch()
        waitFor("Sign in with Google")
        // The toggle now shows the Arabic label, which confirms that English was restored after
        // the restart.
        rule.onNodeWithText("العربية").assertExists()
    }

    @Test
    fun signInWithGoogleKeepsAnEncryptedSessionAndStartsMonitoring() {
        english()
        launch()
        waitFor("Sign in with Google")
        rule.onNodeWithText("Sign in with Google").performClick()
        waitFor("merchant@example.com")
        // The token exchange is the request whose path carries id_token. Its JSON body holds both
        // the ID token and the raw nonce.
        val exchange = Json.parseToJsonElement(backend.requests.first { it.first.contains("id_token") }.second).jsonObject
        val idToken = exchange["id_token"]!!.jsonPrimitive.content
        // Decodes the middle segment of the token, its payload, as base64url to read the claims.
        val claims = Json.parseToJsonElement(String(Base64.getUrlDecoder().decode(idToken.split('.')[1]))).jsonObject
        val nonce = exchange["nonce"]!!.jsonPrimitive.content
        // The token's nonce claim must equal the lowercase hex SHA-256 of the raw nonce the app
        // sent, which ties both to the same sign-in.
        val hashed = MessageDigest.getInstance("SHA-256").digest(nonce.toByteArray()).joinToString("") { "%02x".format(it) }
        assertEquals(hashed, claims["nonce"]!!.jsonPrimitive.content)
        // The raw DataStore value must differ from the issued token while the preferences API
        // returns that token, so the token is not kept as plaintext. The backend counter starts at
        // 1 and the first session bumps it, which makes the token access-2.
        val stored = runBlocking { context.store.data.first()[stringPreferencesKey("access_token")] }
        assertNotEquals("access-2", stored)
        assertEquals("access-2", runBlocking { prefs.accessToken() })
        // Robolectric records started services, and the first one recorded must be the monitoring
        // service.
        val started = shadowOf(context as Application).nextStartedService
        assertEquals(PersistentMonitoringService::class.java.name, started.component!!.className)
    }

    @Test
    fun refusedSignInShowsTheFailureMessage() {
        // The token exchange now answers 400, so no session can be stored.
        backend.exchangeStatus = 400
        english()
        launch()
        waitFor("Sign in with Google")
        rule.onNodeWithText("Sign in with Google").performClick()
        waitFor("تعذر تسجيل الدخول. يرجى المحاولة مرة أخرى.")
        assertNull(runBlocking { prefs.accessToken() })
    }

    @Test
    fun cancelledAccountPickerStaysSilent() {
        // error records either a reported message or the submit callback, so null at the end means
        // neither ran.
        var error: String? = null
        val selecting = mutableStateOf(false)
        launch().onActivity { activity ->
            runBlocking {
                // Calls the sign-in flow directly with a manager that reports cancellation at
                // once, so the flow returns within runBlocking.
                googleSignInFlow({}, { _, _ -> error = "submitted" }, CancellingCredentialManager, activity, { error = it }, "failed", selecting)
            }
        }
        assertNull(error)
        // After a cancel, selecting must be reset instead of left true.
        assertFalse(selecting.value)
    }

    @Test
    fun signOutStopsMonitoringAndClearsTheSession() {
        signedIn()
        rule.onNodeWithText("Sign out").performClick()
        waitFor("Sign in with Google")
        assertNull(runBlocking { prefs.accessToken() })
        // Sign-out must also reach the server. paths drops any query, so the logout path compares
        // exactly.
        assertTrue("/auth/v1/logout" in backend.paths())
        // The first stopped service Robolectric recorded must be the monitoring service.
        val stopped = shadowOf(context as Application).nextStoppedService
        assertEquals(PersistentMonitoringService::class.java.name, stopped.component!!.className)
    }

    @Test
    fun allowedSendersAreAddedListedAndRemovedButNeverBlank() {
        signedIn()
        scrollTo("Add sender")
        // The add button starts disabled with an empty name and stays disabled for a name made
        // only of spaces.
        rule.onNodeWithText("Add sender").assertIsNotEnabled()
        rule.onNodeWithText("Sender name").performTextInput("   ")
        rule.onNodeWithText("Add sender").assertIsNotEnabled()
        // Replaces the three spaces instead of appending, so the saved name is exactly BANK.
        rule.onNode(hasText("Sender name")).performTextReplacement("BANK")
        rule.onNodeWithText("Add sender").assertIsEnabled().performClick()
        // Waits on the stored set rather than the screen, because the write completes
        // asynchronously.
        rule.waitUntil(10_000) { runBlocking { prefs.allowedSenders() } == setOf("BANK") }
        scrollTo("Remove")
        rule.onNodeWithText("Remove").performClick()
        rule.waitUntil(10_000) { runBlocking { prefs.allowedSenders() }.isEmpty() }
        rule.onNodeWithText("Remove").assertDoesNotExist()
    }

    @Test
    fun receiptsAreListedSearchedAndOpenedInADialog() {
        runBlocking {
            // Rows are inserted before launch so the list shows them on first load. Phone-like
            // evidence and reference evidence appear under different labels.
            AppDatabase.get(context).receipts().insert(receipt("a", "01012345678", "confirmed", 150.0))
            AppDatabase.get(context).receipts().insert(receipt("b", "REF123", "rejected", 20.0))
        }
        signedIn()
        scrollTo("Phone: 01012345678")
        scrollTo("Reference: REF123")
        scrollTo("Search by reference or phone")
        rule.onNodeWithText("Search by reference or phone").performTextInput("REF123")
        // Searching REF123 must hide receipt a, whose evidence is a phone number.
        rule.waitUntil(10_000) { !shown("BANK-a") }
        scrollTo("BANK-b")
        // Opening b's row shows its message body in a dialog, and Close removes the dialog again.
        rule.onNodeWithText("BANK-b").performClick()
        waitFor("Body of b")
        rule.onNodeWithText("Close").performClick()
        rule.waitUntil(10_000) { !shown("Body of b") }
    }

    @Test
    fun todaysFiguresCountTheMatchedReceipts() {
        runBlocking {
            val receipts = AppDatabase.get(context).receipts()
            // Worked figures: only a is confirmed, so Amount shows its 150.00, not the 200.00
            // total of a, b and c. b, c and d each add one to the count for their own status.
            receipts.insert(receipt("a", "01012345678", "confirmed", 150.0))
            receipts.insert(receipt("b", "REF1", "manual_review", 20.0))
            receipts.insert(receipt("c", "REF2", "rejected", 30.0))
            receipts.insert(receipt("d", null, "pending", null))
        }
        signedIn()
        listOf("Confirmed: 1", "Amount: 150.00", "Manual review: 1", "Rejected: 1", "Pending: 1").forEach(::waitFor)
    }

    @Test
    fun unpaidSubscriptionOffersThePaymentPage() {
        signedIn()
        // The backend's default subscription answer is unpaid, so letting the queued sync run
        // brings up the payment button.
        runQueuedSyncs()
        waitFor("Pay subscription")
        rule.onNodeWithText("Pay subscription").performClick()
        // The click must open the build's subscription URL through an ACTION_VIEW intent.
        val opened = shadowOf(context as Application).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, opened.action)
        assertEquals(BuildConfig.SUBSCRIPTION_URL, opened.dataString)
    }

    @Test
    fun optionalUpdateCanBePostponed() {
        // Only the latest version is raised while the minimum stays 1.0.0, so the prompt still
        // offers Not now.
        backend.latestVersion = "1.2.0"
        english()
        launch()
        waitFor("Not now")
        rule.onNodeWithText("Update now").assertExists()
        rule.onNodeWithText("Not now").performClick()
        rule.waitUntil(10_000) { !shown("Update now") }
    }

    @Test
    fun requiredUpdateOnlyOffersTheStore() {
        // Raising the minimum removes any way to postpone.
        backend.minimumVersion = "1.1.0"
        english()
        launch()
        waitFor("Update now")
        rule.onNodeWithText("Not now").assertDoesNotExist()
        rule.onNodeWithText("Update now").performClick()
        // The store link comes from the remote config the backend serves.
        assertEquals("http://localhost:8787/store", shadowOf(context as Application).nextStartedActivity.dataString)
    }

    @Test
    fun pullToRefreshRunsAManualSync() {
        signedIn()
        runQueuedSyncs()
        waitFor("Pay subscription")
        // Counts the subscription fetches made so far, so only a fetch caused by the swipe can
        // pass the final wait.
        val before = backend.paths().count { it == "/v1/dashboard/subscription" }
        rule.onNode(hasScrollAction()).performTouchInput { swipeDown() }
        rule.waitForIdle()
        // The refresh also goes through queued match-sync work, so its constraints must be
        // released again before it fetches.
        runQueuedSyncs()
        rule.waitUntil(10_000) { backend.paths().count { it == "/v1/dashboard/subscription" } > before }
    }

    /**
     * Built on onAllNodes, so a missing or repeated text gives an empty or longer list instead of
     * an assertion error. That lets it serve inside waits and negated checks.
     */
    private fun androidx.compose.ui.test.junit4.ComposeTestRule.onAllNodesWithTextPresent(text: String) =
        onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty()

    /** A Credential Manager whose account picker the user dismisses. */
    private object CancellingCredentialManager : CredentialManager {
        // Reports the cancellation a dismissed picker produces, through the callback directly
        // rather than the executor.
        override fun getCredentialAsync(
            context: Context,
            request: GetCredentialRequest,
            cancellationSignal: CancellationSignal?,
            executor: Executor,
            callback: CredentialManagerCallback<GetCredentialResponse, GetCredentialException>,
        ) = callback.onError(GetCredentialCancellationException())

        override fun getCredentialAsync(
            context: Context,
            pendingGetCredentialHandle: PrepareGetCredentialResponse.PendingGetCredentialHandle,
            cancellationSignal: CancellationSignal?,
            executor: Executor,
            callback: CredentialManagerCallback<GetCredentialResponse, GetCredentialException>,
        ) = callback.onError(GetCredentialCancellationException())

        override fun prepareGetCredentialAsync(
            request: GetCredentialRequest,
            cancellationSignal: CancellationSignal?,
            executor: Executor,
            callback: CredentialManagerCallback<PrepareGetCredentialResponse, GetCredentialException>,
        ) = callback.onError(GetCredentialCancellationException())

        // Creating a credential is not part of sign-in, so any call here ends the test with an
        // exception.
        override fun createCredentialAsync(
            context: Context,
            request: CreateCredentialRequest,
            cancellationSignal: CancellationSignal?,
            executor: Executor,
            callback: CredentialManagerCallback<CreateCredentialResponse, CreateCredentialException>,
        ) = throw UnsupportedOperationException()

        override fun clearCredentialStateAsync(
            request: ClearCredentialStateRequest,
            cancellationSignal: CancellationSignal?,
            executor: Executor,
            callback: CredentialManagerCallback<Void?, ClearCredentialException>,
        ) = throw UnsupportedOperationException()

        override fun createSettingsPendingIntent() = throw UnsupportedOperationException()
    }
}
