/*
 * Builds one MainState stream for the UI from receipts in the local database, stored preferences,
 * network connectivity, sync work status and a remote update policy. A search query and a
 * day-start timestamp each pick the database queries to observe, and the layers of combine calls
 * merge those results with the other sources. Sign-in, sign-out and allowed-sender edits run on
 * the IO dispatcher under CollectorSession locks, while the init block refreshes the day window at
 * midnight, loads the update policy and restarts monitoring when a token is stored.
 */
package com.renlenor.muakkad.ui

import android.app.Application
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import androidx.work.WorkInfo
import androidx.work.WorkManager
import com.renlenor.muakkad.data.AppDatabase
import com.renlenor.muakkad.data.AppPreferences
import com.renlenor.muakkad.data.AuthService
import com.renlenor.muakkad.data.CollectorSession
import com.renlenor.muakkad.sync.PersistentMonitoringService
import com.renlenor.muakkad.sync.RemoteConfigRepository
import com.renlenor.muakkad.sync.SyncWorker
import com.renlenor.muakkad.sync.UpdatePolicy
import java.time.LocalDate
import java.time.ZoneId
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.callbackFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.sync.withLock

class MainViewModel(private val app: Application) : AndroidViewModel(app) {
    private val database = AppDatabase.get(app)
    private val receipts = database.receipts()
    private val prefs = AppPreferences(app)
    private val auth = AuthService(prefs)
    private val since = MutableStateFlow(startOfToday())
    /**
     * The first value is the sign-in busy flag and the second is the error message to show, where
     * null means there is no error.
     */
    private val authUi = MutableStateFlow(false to null as String?)
    private val updatePolicy = MutableStateFlow(UpdatePolicy())

    private val messageSearch = MutableStateFlow("")
    private val subscriptionActive = prefs.subscriptionActiveFlow

    /**
     * A blank query observes the latest receipts and any other query runs a search. Each row list
     * is paired with its query so the state shows which search produced it, and flatMapLatest
     * drops the previous query's flow.
     */
    private val receiptRows = messageSearch.flatMapLatest { query ->
        val rows = if (query.isBlank()) receipts.observeLatest() else receipts.search(query)
        rows.map { query to it }
    }

    /**
     * When the midnight loop in init moves since forward, the stats query restarts from the new
     * day start.
     */
    private val dailyStats = since.flatMapLatest(receipts::observeDailyStats)

    /**
     * It publishes once before registering so collectors get a value at once. Each callback
     * re-reads the active network instead of using its network argument.
     */
    private val online = callbackFlow {
        val manager = app.getSystemService(ConnectivityManager::class.java)
        fun publish() {
            trySend(manager.isOnline())
        }
        val callback = object : ConnectivityManager.NetworkCallback() {
            override fun onAvailable(network: Network) = publish()
            override fun onLost(network: Network) = publish()
            override fun onCapabilitiesChanged(network: Network, capabilities: NetworkCapabilities) = publish()
        }
        publish()
        manager.registerDefaultNetworkCallback(callback)
        // Any exception from unregistering is discarded so that closing the flow still completes.
        awaitClose { runCatching { manager.unregisterNetworkCallback(callback) } }
    }.distinctUntilChanged()

    private val authenticated = prefs.accessTokenFlow.map { it != null }.distinctUntilChanged()

    /**
     * authReady becomes true only after all five sources have emitted. Until then, state holds the
     * default MainState().
     */
    private val contentWithoutSenders = combine(
        receiptRows, receipts.observePendingCount(), dailyStats, authenticated, online,
    ) { (query, messages), pending, stats, signedIn, isOnline ->
        MainState(
            receipts = messages,
            activeMessageSearch = query,
            todayConfirmed = stats.confirmed,
            todayAmount = stats.amount,
            todayManualReview = stats.manualReview,
            todayRejected = stats.rejected,
            authenticated = signedIn,
            pendingCount = pending,
            online = isOnline,
            authReady = true,
        )
    }

    private val content = combine(contentWithoutSenders, prefs.allowedSendersFlow, prefs.accountEmailFlow) { state, senders, email ->
        state.copy(allowedSenders = senders, accountEmail = email)
    }

    /**
     * It is true while any work under the unique sync name is RUNNING, and enqueued or blocked
     * work does not count.
     */
    private val syncing = WorkManager.getInstance(app)
        .getWorkInfosForUniqueWorkFlow(SyncWorker.UNIQUE_WORK)
        .map { work -> work.any { it.state == WorkInfo.State.RUNNING } }
        .distinctUntilChanged()

    /**
     * WhileSubscribed(5_000) keeps the upstream flows alive for 5 s after the last collector
     * leaves, so a quick resubscribe does not restart every query.
     */
    val state: StateFlow<MainState> = combine(content, authUi, updatePolicy, syncing, subscriptionActive) { content, ui, policy, syncing, subscriptionActive ->
        content.copy(authBusy = ui.first, authError = ui.second, updatePolicy = policy, syncing = syncing, subscriptionActive = subscriptionActive)
    }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), MainState())

    init {
        // Move the daily stats window forward at each local midnight.
        viewModelScope.launch {
            // For example, at 23:59:30 the delay is 30 000 ms. The 1 s floor stops a tight loop
            // when the computed midnight is zero or negative milliseconds away.
            while (true) {
                val now = System.currentTimeMillis()
                val midnight = LocalDate.now().plusDays(1).atStartOfDay(ZoneId.systemDefault())
                    .toInstant().toEpochMilli()
                delay((midnight - now).coerceAtLeast(1_000))
                since.value = startOfToday()
            }
        }
        // If fetching fails, the default UpdatePolicy() stays in place. Cancellation is rethrown
        // so that clearing the scope still stops the coroutine.
        viewModelScope.launch(Dispatchers.IO) {
            try {
                updatePolicy.value = RemoteConfigRepository().policy()
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
            }
        }
        // Monitoring restarts only when an access token is already stored.
        viewModelScope.launch(Dispatchers.IO) {
            if (prefs.accessToken() != null) {
                PersistentMonitoringService.start(app)
            }
        }
    }

    fun sync() {
        SyncWorker.enqueue(app)
    }

    /**
     * It cancels sync and stops monitoring first, then takes mutex and then captureMutex, so
     * sign-out waits for any session or capture holding either lock. The returned Job lets callers
     * wait for it to finish.
     */
    fun signOut(): Job = viewModelScope.launch(Dispatchers.IO) {
        SyncWorker.cancel(app)
        PersistentMonitoringService.stop(app)
        CollectorSession.mutex.withLock {
            CollectorSession.captureMutex.withLock {
                auth.signOut()
            }
        }
    }

    fun addAllowedSender(sender: String) = editAllowedSender(sender, include = true)

    fun removeAllowedSender(sender: String) = editAllowedSender(sender, include = false)

    /**
     * The token is checked inside captureMutex, and signOut also needs that lock, so a sign-out
     * cannot land between the check and the edit.
     */
    private fun editAllowedSender(sender: String, include: Boolean): Job = viewModelScope.launch(Dispatchers.IO) {
        CollectorSession.captureMutex.withLock {
            if (prefs.accessToken() != null) {
                if (include) prefs.addAllowedSender(sender) else prefs.removeAllowedSender(sender)
            }
        }
    }

    /**
     * Trimming makes " abc " equal to "abc", and MutableStateFlow skips equal values, so no new
     * query runs.
     */
    fun searchMessages(query: String) {
        messageSearch.value = query.trim()
    }

    /**
     * The busy flag is set before launching so the UI reacts at once. Monitoring starts only after
     * auth.loginWithGoogle returns without throwing, and any failure other than cancellation shows
     * a fixed message.
     */
    fun loginWithGoogle(idToken: String, nonce: String) {
        authUi.value = true to null
        viewModelScope.launch(Dispatchers.IO) {
            try {
                CollectorSession.mutex.withLock {
                    auth.loginWithGoogle(idToken, nonce) {
                        database.clearAllTables()
                        prefs.clearCollectorState()
                    }
                }
                PersistentMonitoringService.start(app)
                authUi.value = false to null
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                authUi.value = false to "تعذر تسجيل الدخول. يرجى المحاولة مرة أخرى."
            }
        }
    }

    fun clearAuthenticationError() { authUi.value = false to null }

    fun authenticationFailed(message: String) { authUi.value = false to message }

    companion object {
        /**
         * Returns the epoch milliseconds of local midnight today in the system time zone.
         */
        private fun startOfToday() = LocalDate.now().atStartOfDay(ZoneId.systemDefault())
            .toInstant().toEpochMilli()
    }

    /**
     * Online means the active network has VALIDATED capability. No active network, or no
     * capabilities for it, counts as offline.
     */
    private fun ConnectivityManager.isOnline(): Boolean {
        val network = activeNetwork ?: return false
        return getNetworkCapabilities(network)?.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED) == true
    }
}
