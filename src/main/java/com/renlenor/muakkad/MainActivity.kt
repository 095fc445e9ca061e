/*
 * Starts the app and builds its main screen from the view model's state, in Compose. MuakkadScreen
 * collects that state, sets the locale and layout direction, and then shows one of three screens:
 * a loading card, the sign-in screen or the signed-in receipts list. The choice depends on
 * authReady and authenticated. SignedIn requests SMS and, from API 33, notification permissions,
 * and schedules sync work. Its pull-to-refresh waits on the state's syncing flag. Tapping a
 * receipt opens a dialog with the full message, and the update dialog can appear over any of the
 * three screens.
 */
package com.renlenor.muakkad

import android.Manifest
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationRail
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import androidx.credentials.CredentialManager
import androidx.lifecycle.viewmodel.compose.viewModel
import com.renlenor.muakkad.MainScreenParts as Parts
import com.renlenor.muakkad.data.ReceiptEntity
import com.renlenor.muakkad.sync.SyncWorker
import com.renlenor.muakkad.sync.UpdatePolicy
import com.renlenor.muakkad.sync.UpdateType
import com.renlenor.muakkad.ui.AppLocale
import com.renlenor.muakkad.ui.LocalAppLocale
import com.renlenor.muakkad.ui.MainState
import com.renlenor.muakkad.ui.MainViewModel
import com.renlenor.muakkad.ui.rememberLocaleState
import com.renlenor.muakkad.ui.tr
import com.renlenor.muakkad.util.SenderAddress
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Edge-to-edge is turned on before setContent, so the window draws behind the system bars;
        // content must inset itself, as MuakkadScreen does with safeDrawingPadding.
        enableEdgeToEdge()
        setContent { MuakkadApp() }
    }
}

@Composable
fun MuakkadApp() {
    Parts.themedContent()
}

@Composable
fun LoadingCard() {
    // Shown while authentication is not yet ready: a full-width padded card whose body comes from
    // the shared loadingCardContent slot.
    Card(modifier = Modifier.fillMaxWidth().padding(16.dp), content = Parts.loadingCardContent)
}

@Composable
fun MuakkadScreen(viewModel: MainViewModel = viewModel()) {
    val localeState = rememberLocaleState()
    // The State object is kept, not only its value, so SignedIn's coroutines can read fresh values
    // later, long after this composition ran.
    val state = viewModel.state.collectAsState()
    val s = state.value
    // Arabic flips the whole tree to right-to-left; every other locale uses left-to-right.
    val direction = if (localeState.locale == AppLocale.Arabic) LayoutDirection.Rtl else LayoutDirection.Ltr
    CompositionLocalProvider(LocalAppLocale provides localeState.locale, LocalLayoutDirection provides direction) {
        Surface(modifier = Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background) {
            // Widths of 600dp or more count as wide, which moves the language toggle of a
            // signed-in user into a navigation rail.
            val wide = LocalConfiguration.current.screenWidthDp >= 600
            Row(modifier = Modifier.safeDrawingPadding()) {
                if (wide && s.authenticated) {
                    NavigationRail(header = Parts.navigationRailLogo) {
                        TextButton(onClick = localeState::toggle) { Text(tr("English", "العربية")) }
                    }
                }
                Column(modifier = Modifier.fillMaxSize()) {
                    // Exactly one language toggle shows: the rail's when wide and signed in,
                    // otherwise this end-aligned button.
                    if (!wide || !s.authenticated) {
                        TextButton(onClick = localeState::toggle, modifier = Modifier.align(Alignment.End)) {
                            Text(tr("English", "العربية"))
                        }
                    }
                    when {
                        // authReady is checked first, so until it is true the loading card shows
                        // whatever authenticated holds.
                        !s.authReady -> {
                            Parts.logoTiny()
                            LoadingCard()
                        }
                        !s.authenticated -> SignedOut(viewModel, s)
                        else -> SignedIn(viewModel, state, wide)
                    }
                }
            }
            // Placed after the Row inside the Surface, so the update dialog can show over the
            // loading, signed-out and signed-in screens alike.
            UpdatePrompt(s.updatePolicy)
        }
    }
}

@Composable
private fun SignedOut(viewModel: MainViewModel, s: MainState) {
    // The cast requires this composable to be hosted directly in a ComponentActivity; the
    // credential manager is created once per activity instance.
    val activity = LocalContext.current as ComponentActivity
    val credentialManager = remember(activity) { CredentialManager.create(activity) }
    val selectingAccount = remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()
    // The failure message is resolved during composition and handed to the flow as a plain string.
    val signInFailed = tr("تعذر تسجيل الدخول. يرجى المحاولة مرة أخرى.", "Sign-in failed. Please try again.")
    Column(
        modifier = Modifier.fillMaxWidth().padding(24.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(16.dp),
    ) {
        Parts.logoLarge()
        Text(tr("مؤكد", "Muakkad"), style = MaterialTheme.typography.titleLarge)
        Text(tr("تأكيد المدفوعات من رسائل البنوك والمحافظ", "Payments confirmed from bank and wallet messages"))
        // The button is disabled while the view model is authenticating or the account picker is
        // open, so a second sign-in cannot start alongside the first.
        val busy = s.authBusy || selectingAccount.value
        Button(
            enabled = !busy,
            onClick = {
                scope.launch {
                    googleSignInFlow(
                        viewModel::clearAuthenticationError,
                        viewModel::loginWithGoogle,
                        credentialManager,
                        activity,
                        viewModel::authenticationFailed,
                        signInFailed,
                        selectingAccount,
                    )
                }
            },
        ) { Text(tr("تسجيل الدخول باستخدام Google", "Sign in with Google")) }
        if (busy) CircularProgressIndicator()
        // A non-null authError shows in the error colour under the button; null shows nothing.
        s.authError?.let { Text(it, color = MaterialTheme.colorScheme.error) }
    }
}

/**
 * Signed-in screen: a single lazy list under pull-to-refresh holds the header, today's totals, an
 * optional pay button, search, receipts and allowed senders, and a message dialog sits above it.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun SignedIn(viewModel: MainViewModel, state: State<MainState>, wide: Boolean) {
    val s = state.value
    val context = LocalContext.current
    val uriHandler = LocalUriHandler.current
    val scope = rememberCoroutineScope()
    // The receipt whose full message the dialog shows; null means no dialog.
    val selectedMessage = remember { mutableStateOf<ReceiptEntity?>(null) }
    var refreshing by remember { mutableStateOf(false) }
    // Saveable and seeded from the view model's active search, so the field keeps its text when
    // the activity is recreated.
    var query by rememberSaveable { mutableStateOf(s.activeMessageSearch) }
    var senderName by rememberSaveable { mutableStateOf("") }
    // The result callback is empty, so denied permissions are not asked again here.
    val permissions = rememberLauncherForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) {}
    // Runs each time SignedIn enters the composition: it requests only permissions not yet
    // granted, then cancels legacy periodic work before enqueueing the startup sync.
    LaunchedEffect(Unit) {
        val wanted = listOfNotNull(
            Manifest.permission.RECEIVE_SMS,
            if (Build.VERSION.SDK_INT >= 33) Manifest.permission.POST_NOTIFICATIONS else null,
        ).filter { ContextCompat.checkSelfPermission(context, it) != PackageManager.PERMISSION_GRANTED }
        // An empty request is skipped; for example with SMS already granted on API 30 the list is
        // empty and no dialog appears.
        if (wanted.isNotEmpty()) permissions.launch(wanted.toTypedArray())
        SyncWorker.cancelLegacyPeriodicWork(context)
        SyncWorker.enqueueOnStartup(context)
    }
    PullToRefreshBox(
        isRefreshing = refreshing,
        onRefresh = {
            refreshing = true
            viewModel.sync()
            scope.launch {
                // The coroutine waits for syncing to start before waiting for it to end. If
                // syncing were still false from before, waiting only for the end would return at
                // once and hide the spinner early.
                awaitSyncStarted(state)
                // snapshotFlow turns the syncing field into a flow; first suspends until
                // notSyncing accepts a value, and only then is the spinner cleared.
                snapshotFlow { state.value.syncing }.first { notSyncing(it) }
                refreshing = false
            }
        },
    ) {
        // The lazy list indexes into this snapshot by position for count, key, content type and
        // row.
        val rows = s.receipts
        LazyColumn(modifier = Modifier.fillMaxSize(), contentPadding = PaddingValues(16.dp)) {
            item {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    if (!wide) Parts.logoCompact()
                    // A null email shows as empty text; the weight gives it the space left beside
                    // the logo and button.
                    Text(s.accountEmail.orEmpty(), modifier = Modifier.weight(1f))
                    OutlinedButton(onClick = SignOutAction(viewModel), content = Parts.signOutButton)
                }
            }
            item { TodayCard(s) }
            // Written as == false so that, if the status is null, no pay button shows.
            if (s.subscriptionActive == false) {
                item {
                    Button(
                        onClick = { uriHandler.openUri(BuildConfig.SUBSCRIPTION_URL) },
                        modifier = Modifier.fillMaxWidth().padding(vertical = 8.dp),
                        content = Parts.paySubscriptionText,
                    )
                }
            }
            item {
                // Each keystroke updates the local field and forwards the text to the view model's
                // search.
                OutlinedTextField(
                    value = query,
                    onValueChange = {
                        query = it
                        viewModel.searchMessages(it)
                    },
                    placeholder = Parts.searchPlaceholderText,
                    singleLine = true,
                    modifier = Modifier.fillMaxWidth().padding(vertical = 8.dp),
                )
            }
            // The loading item goes before the rows when there are none and after them otherwise,
            // so only one loading item shows while syncing.
            if (s.syncing && rows.isEmpty()) item(contentType = "loading", content = Parts.loadingItem)
            items(
                count = rows.size,
                key = { index -> ItemKeyAt({ (it as ReceiptEntity).id }, rows)(index)!! },
                contentType = ItemContentTypeAt(DefaultItemKey, rows),
            ) { index -> ReceiptRow(rows[index], SelectMessageAction(rows[index], selectedMessage)) }
            if (s.syncing && rows.isNotEmpty()) item(contentType = "loading", content = Parts.loadingItemAfterRows)
            item {
                Text(
                    tr("المرسلون المسموح بهم", "Allowed senders"),
                    fontWeight = FontWeight.Bold,
                    modifier = Modifier.padding(top = 16.dp),
                )
                // The name is trimmed when added, and the field is cleared afterwards.
                Row(verticalAlignment = Alignment.CenterVertically) {
                    OutlinedTextField(
                        value = senderName,
                        onValueChange = { senderName = it },
                        label = Parts.senderNameText,
                        singleLine = true,
                        modifier = Modifier.weight(1f),
                    )
                    // A blank name is refused: the button stays disabled.
                    Button(
                        enabled = senderName.isNotBlank(),
                        onClick = {
                            AddAllowedSenderAction(viewModel)(senderName.trim())
                            senderName = ""
                        },
                        content = Parts.addSenderText,
                    )
                }
            }
            // Senders are shown sorted and keyed with a sender: prefix so their keys stay apart
            // from receipt keys; the same name twice would give equal keys, which a lazy list does
            // not allow.
            items(s.allowedSenders.sorted(), key = { "sender:$it" }) { sender ->
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(sender, modifier = Modifier.weight(1f))
                    // Removal passes the sender string exactly as listed.
                    TextButton(onClick = { RemoveAllowedSenderAction(viewModel)(sender) }, content = Parts.removeText)
                }
            }
        }
    }
    // Closing or dismissing sets selectedMessage back to null, which removes the dialog on the
    // next composition.
    selectedMessage.value?.let { row ->
        AlertDialog(
            onDismissRequest = { selectedMessage.value = null },
            icon = Parts.logoSmall,
            title = { Text(row.sender) },
            text = { Text(row.messageBody) },
            confirmButton = { TextButton(onClick = { selectedMessage.value = null }, content = Parts.closeText) },
        )
    }
}

@Composable
private fun TodayCard(s: MainState) {
    Card(modifier = Modifier.fillMaxWidth().padding(vertical = 8.dp)) {
        Column(modifier = Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
            Text(tr("اليوم", "Today"), fontWeight = FontWeight.Bold)
            Text(tr("مؤكد: ", "Confirmed: ") + s.todayConfirmed)
            // The amount is formatted with two decimals and US digits whatever the app locale; for
            // example 1500.5 shows as 1500.50.
            Text(tr("المبلغ: ", "Amount: ") + "%.2f".format(Locale.US, s.todayAmount))
            Text(tr("مراجعة يدوية: ", "Manual review: ") + s.todayManualReview)
            Text(tr("مرفوض: ", "Rejected: ") + s.todayRejected)
            Text(tr("قيد الانتظار: ", "Pending: ") + s.pendingCount)
            Text(if (s.online) tr("متصل", "Online") else tr("غير متصل", "Offline"))
        }
    }
}

@Composable
private fun ReceiptRow(row: ReceiptEntity, onClick: () -> Unit) {
    // Evidence that normalizeEgyptianMobile accepts is labelled Phone, anything else Reference; a
    // receipt with no evidence gets no line.
    val evidence = row.matchedEvidence?.let { DisplayEvidence(it, SenderAddress.normalizeEgyptianMobile(it) != null) }
    Card(modifier = Modifier.fillMaxWidth().padding(vertical = 4.dp).clickable(onClick = onClick)) {
        Column(modifier = Modifier.padding(12.dp)) {
            // With an amount, 250.0 shows as 250.00 followed by the currency; without an amount,
            // only the currency shows.
            Text(row.amount?.let { "%.2f %s".format(Locale.US, it, row.currency) } ?: row.currency, fontWeight = FontWeight.Bold)
            Text(row.sender)
            // smsTimestamp is read as epoch milliseconds and shown in the device's default time
            // zone.
            Text(SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US).format(Date(row.smsTimestamp)))
            Text(statusText(row.paymentStatus))
            evidence?.let {
                Text((if (it.isPhone) tr("الهاتف: ", "Phone: ") else tr("المرجع: ", "Reference: ")) + it.value)
            }
        }
    }
}

/**
 * Known status codes get localized labels; any other code is shown as it is.
 */
@Composable
private fun statusText(status: String): String = when (status) {
    "pending" -> tr("قيد الانتظار", "Pending")
    "confirmed" -> tr("مؤكد", "Confirmed")
    "manual_review" -> tr("مراجعة يدوية", "Manual review")
    "rejected" -> tr("مرفوض", "Rejected")
    "expired" -> tr("منتهي", "Expired")
    else -> status
}

@Composable
private fun UpdatePrompt(policy: UpdatePolicy) {
    val uriHandler = LocalUriHandler.current
    // Saveable, so an optional prompt dismissed once stays hidden after recreation.
    var dismissed by rememberSaveable { mutableStateOf(false) }
    val required = policy.type == UpdateType.Required
    // A required update ignores dismissed and always shows the dialog.
    if (policy.type == UpdateType.None || (dismissed && !required)) return
    AlertDialog(
        onDismissRequest = { if (!required) dismissed = true },
        icon = Parts.logoPadded,
        title = { Text(tr("تحديث متاح", "Update available")) },
        text = {
            Text(
                if (required) {
                    tr("يجب تحديث التطبيق للمتابعة.", "Update the app to continue.")
                } else {
                    tr("يتوفر إصدار جديد من التطبيق.", "A new version of the app is available.")
                },
            )
        },
        confirmButton = { Button(onClick = { uriHandler.openUri(policy.storeUrl) }, content = Parts.updateNowText) },
        dismissButton = if (required) null else {
            { TextButton(onClick = { dismissed = true }, content = Parts.notNowText) }
        },
    )
}
