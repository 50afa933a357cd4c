/*
 * Runs the app's single Compose screen for a CRM client. At start it restores a saved session;
 * otherwise it offers sign-in. Once signed in it shows tabs that depend on the user's role, loads
 * each tab's rows from the server and falls back to an offline snapshot, runs a text and voice
 * assistant, and queues customer drafts for later upload. CrmScreen owns all state as remembered
 * MutableState objects and passes them to top-level crmScreen* helpers, which read and write that
 * state directly. crmScreenAction is the shared runner: it is guarded by the busy flag, and a 401
 * from it resets everything through crmScreenResetSession. crmScreenAttach must run after every
 * sign-in or restore, because it builds the per-account caches and sets the client last.
 */
package com.briveno.crm

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.speech.tts.TextToSpeech
import androidx.activity.ComponentActivity
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import com.briveno.sip.SipService
import java.io.IOException
import kotlin.coroutines.cancellation.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * Hosts CrmScreen inside the default Material theme and passes itself in, because CrmScreen
 * forwards the activity to UpdateAction.
 */
class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent { MaterialTheme { CrmScreen(this) } }
    }
}

/**
 * Builds the whole screen and owns its state. It chooses between three views: a spinner while a
 * saved session is being restored, the sign-in form while client is null, and the signed-in tabs
 * otherwise. It also starts two effects, a one-time session restore and a draft-upload loop that
 * lasts while the user is signed in.
 */
@Composable
fun CrmScreen(activity: ComponentActivity) {
    val context = LocalContext.current
    val coroutine = rememberCoroutineScope()
    // Remembered so that recompositions reuse one recorder; the DisposableEffect below aborts it
    // when the screen leaves composition.
    val microphone = remember { Microphone(context) }
    var ttsReady by remember { mutableStateOf(false) }
    // The engine starts asynchronously, and its init callback is the only place that sets
    // ttsReady. Answers are spoken only after that callback reports SUCCESS.
    val tts = remember {
        TextToSpeech(context) { status ->
            ttsReady = status == TextToSpeech.SUCCESS
        }
    }
    // Each state is kept twice: as a MutableState object and as a delegated var. The var serves
    // reads and writes in this composable, and the object is handed to the helper functions so
    // they change the same state.
    val micActiveState = remember { mutableStateOf(false) }; var micActive by micActiveState
    val timerState = remember { mutableStateOf<Job?>(null) }; var timer by timerState

    // Connection settings
    val baseState = remember { mutableStateOf("https://crm.example") }; var base by baseState
    val nameState = remember { mutableStateOf("") }; var name by nameState
    // The password is held only here and no helper receives it, so a session reset leaves the
    // typed password in place.
    var password by remember { mutableStateOf("") }
    // Holds "ru" or "en". The header button toggles it, the ru flag below is derived from it, and
    // it is sent as the language with assistant and speech requests.
    val languageState = remember { mutableStateOf("ru") }; var language by languageState
    val clientState = remember { mutableStateOf<CrmClient?>(null) }; var client by clientState
    val cacheState = remember { mutableStateOf<OfflineCache?>(null) }; var cache by cacheState

    val messageState = remember { mutableStateOf("") }; var message by messageState
    val busyState = remember { mutableStateOf(false) }; var busy by busyState
    // Holds the key of the current tab. crmScreenRefresh also uses this key as the path passed to
    // CrmClient.get and as the offline snapshot key.
    val sectionState = remember { mutableStateOf("assistant") }; var section by sectionState
    val roleState = remember { mutableStateOf("") }; var role by roleState

    // Kept apart from the per-account row cache. It holds only the "session" entry that sign-in
    // writes and the restore effect reads, and every sign-out or 401 path clears it.
    val sessionVault = remember(context) {
        OfflineCache(context, "native-session-v3", true)
    }
    // Starts as true so that the first frame shows a spinner rather than the sign-in form while a
    // saved session may still be restored.
    var restoring by remember { mutableStateOf(true) }

    // Stays null while signed out and for roles outside owner, technician and dispatcher;
    // crmScreenAttach decides which.
    val outboxState = remember { mutableStateOf<CustomerOutbox?>(null) }; var outbox by outboxState
    val draftsState = remember { mutableStateOf<List<JSONObject>>(emptyList()) }; var drafts by draftsState
    val customerFormState = remember { mutableStateOf<JSONObject?>(null) }; var customerForm by customerFormState
    val enhancedState = remember { mutableStateOf(false) }; var enhanced by enhancedState
    val developmentState = remember { mutableStateOf(false) }; var development by developmentState
    val rowsState = remember { mutableStateOf<List<JSONObject>>(emptyList()) }; var rows by rowsState
    val promptState = remember { mutableStateOf("") }; var prompt by promptState
    val answerState = remember { mutableStateOf("") }; var answer by answerState
    // Holds the approval object from the last assistant reply. Its "id" is sent back with the
    // user's decision, and the field is cleared once that request succeeds.
    val approvalState = remember { mutableStateOf<JSONObject?>(null) }; var approval by approvalState

    val ru = language == "ru"
    fun label(en: String, russian: String) = crmScreenLabel(ru, en, russian)
    // These local wrappers bind the screen's state objects, so call sites only pass what varies:
    // the block, the profile or the tab.
    fun action(block: suspend () -> Unit) = crmScreenAction(coroutine, busyState, sessionVault, messageState, cacheState, context, microphone, timerState, micActiveState, sectionState, clientState, roleState, outboxState, customerFormState, draftsState, enhancedState, developmentState, rowsState, approvalState, promptState, answerState, ru, block)
    fun attach(crm: CrmClient, profile: JSONObject) = crmScreenAttach(context, nameState, roleState, enhancedState, developmentState, baseState, cacheState, outboxState, sectionState, clientState, crm, profile)
    fun refresh(tab: String) = crmScreenRefresh(sectionState, rowsState, customerFormState, sessionVault, clientState, cacheState, context, microphone, timerState, micActiveState, roleState, outboxState, draftsState, enhancedState, developmentState, approvalState, promptState, answerState, ru, messageState, coroutine, busyState, tab)
    fun resetSession() = crmScreenResetSession(context, microphone, timerState, micActiveState, sectionState, clientState, roleState, outboxState, customerFormState, draftsState, enhancedState, developmentState, cacheState, rowsState, approvalState, promptState, answerState)
    fun startAudio() = crmScreenStartAudio(microphone, coroutine, busyState, micActiveState, timerState, clientState, languageState, promptState, sessionVault, messageState, cacheState, context, sectionState, roleState, outboxState, customerFormState, draftsState, enhancedState, developmentState, rowsState, approvalState, answerState, ru)
    fun stopAudio() = crmScreenStopAudio(micActiveState, timerState, microphone, clientState, languageState, promptState, coroutine, busyState, sessionVault, messageState, cacheState, context, sectionState, roleState, outboxState, customerFormState, draftsState, enhancedState, developmentState, rowsState, approvalState, answerState, ru)

    // When the permission is granted, recording starts at once, so the user does not have to press
    // Speak a second time.
    val microphonePermission = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        if (granted) {
            startAudio()
        } else {
            message = label("Microphone permission denied", "Нет разрешения на микрофон")
        }
    }

    val notificationPermission = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        message = if (granted) {
            label("Notification permission granted", "Уведомления разрешены")
        } else {
            label("Notifications denied", "Уведомления запрещены")
        }
    }

    // Runs once per composition. It rebuilds the client from the saved session and, when possible,
    // refreshes the profile before attaching.
    LaunchedEffect(Unit) {
        try {
            // With no saved session it returns straight away, and the finally block still drops
            // the spinner.
            val saved = sessionVault.load("session") ?: return@LaunchedEffect
            val restored = CrmClient(base)
            // A saved session that the client rejects is wiped, so the next start goes straight to
            // sign-in.
            if (!restored.restore(saved)) {
                sessionVault.clear()
                return@LaunchedEffect
            }
            var profile = saved.getJSONObject("profile")
            // Tries to fetch a fresh profile. On a network failure the profile saved with the
            // session is used instead, so the app can still open offline.
            try {
                profile = restored.get("me")
            } catch (failure: ApiFailure) {
                if (failure.status == 401) sessionVault.clear()
                // The rethrow lands in the outer catch, which shows the sign-in prompt. Only a 401
                // also wipes the stored session.
                throw failure
            } catch (e: IOException) {
                // Offline: keep the profile stored with the session.
            }
            // Runs for both the fresh profile and the stored one, and it sets outbox, which the
            // next line reads.
            attach(restored, profile)
            drafts = outbox?.pending() ?: emptyList()
            // Right after attach, section is "jobs" only for exchange_technician. That start tab
            // is loaded immediately, while the assistant start tab has no rows to load.
            if (section == "jobs") refresh(section)
        } catch (e: Exception) {
            message = label("Sign in to continue", "Войдите для продолжения")
        } finally {
            restoring = false
        }
    }

    // Pushes customer drafts saved offline every 30 seconds while signed in.
    LaunchedEffect(client, outbox) {
        // The effect is keyed on client and outbox, so it restarts when either changes and stops
        // while either is null, which covers being signed out and roles without an outbox.
        val activeClient = client ?: return@LaunchedEffect
        val activeOutbox = outbox ?: return@LaunchedEffect
        while (true) {
            try {
                // The server is contacted only when some draft lacks an "error" key. Drafts marked
                // with an error are not a reason to upload.
                if (activeOutbox.pending().any { !it.has("error") }) {
                    // Before uploading, it checks that the server still reports the same role and
                    // username as the screen. A mismatch is treated like a 401, so drafts are
                    // never sent under another account.
                    val me = activeClient.get("me")
                    if (me.getString("role") != role || me.getString("username") != name) {
                        throw ApiFailure(401, "account_changed")
                    }
                    // Passes createCustomer as the upload function and then re-reads the pending
                    // list, so the drafts shown match what is still queued.
                    activeOutbox.sync(activeClient::createCustomer)
                    drafts = activeOutbox.pending()
                    // It reloads only when the customer list is visible and idle. A reload clears
                    // customerForm, so it is skipped while the form is open to avoid closing it
                    // under the user.
                    if (section == "customers" && !busy && customerForm == null) {
                        refresh("customers")
                    }
                }
            } catch (failure: ApiFailure) {
                // On a 401 it wipes the stored session and cache, resets the screen, and ends the
                // loop. The client becoming null would also end the loop.
                if (failure.status == 401) {
                    sessionVault.clear()
                    cache?.clear()
                    resetSession()
                    return@LaunchedEffect
                }
            } catch (e: CancellationException) {
                // Caught before the generic Exception branch so that cancellation, which happens
                // when the keys change or on disposal, still stops the coroutine instead of being
                // reported as a draft error.
                throw e
            } catch (e: IOException) {
                // No network: retry on the next round.
            } catch (e: Exception) {
                // Any other failure ends the loop with a message, and it does not run again until
                // client or outbox changes.
                message = label("Could not read saved drafts.", "Не удалось прочитать сохранённые черновики.")
                return@LaunchedEffect
            }
            // Sits outside the try, so a cancellation during the wait ends the loop directly.
            delay(30_000)
        }
    }

    // When the screen leaves composition it stops the auto-stop timer, the recording and speech,
    // and releases the TextToSpeech engine, which cannot be used after shutdown.
    DisposableEffect(Unit) {
        onDispose {
            timer?.cancel()
            microphone.abort()
            tts.stop()
            tts.shutdown()
        }
    }

    Scaffold(Modifier.fillMaxSize()) { insets ->
        Column(
            Modifier.fillMaxSize().padding(insets).padding(18.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
                Text("Briveno CRM", style = MaterialTheme.typography.headlineMedium)
                UpdateAction(ru, activity)
                TextButton({ language = if (ru) "en" else "ru" }) { Text(if (ru) "EN" else "RU") }
            }
            // The order matters: while restoring is true, neither the sign-in form nor the tabs
            // are shown.
            if (restoring) {
                CircularProgressIndicator()
            } else if (client == null) {
                OutlinedTextField(
                    name,
                    { name = it },
                    label = { Text(label("Username", "Имя пользователя")) },
                    singleLine = true,
                )
                OutlinedTextField(
                    password,
                    { password = it },
                    label = { Text(label("Password", "Пароль")) },
                    visualTransformation = PasswordVisualTransformation(),
                    singleLine = true,
                )
                Button(
                    {
                        action {
                            val signedIn = CrmClient(base)
                            val profile = signedIn.login(name, password)
                            // The profile is stored inside the session so that a later start can
                            // attach even when "me" cannot be reached.
                            sessionVault.save("session", signedIn.sessionState().put("profile", profile))
                            attach(signedIn, profile)
                        }
                    },
                    enabled = !busy,
                ) { Text(label("Sign in", "Войти")) }
            } else {
                // Shown for owner and technician on every tab; its last argument is true only
                // while the phone tab is selected.
                if (role in setOf("owner", "technician")) {
                    client?.let {
                        TechnicianPhone(name, role, ru, it, section == "phone")
                    }
                }
                // A linked map keeps insertion order, and that order becomes the chip order. For
                // example, dispatcher gets assistant, calls, customers, jobs, calendar, messages,
                // estimates and invoices, while exchange_technician gets only jobs, calendar and
                // exchange/offers.
                val tabs = linkedMapOf<String, String>()
                if (role != "exchange_technician") {
                    tabs["assistant"] = label("Assistant", "Ассистент")
                }
                if (role in setOf("owner", "dispatcher")) {
                    tabs["calls"] = label("Calls", "Звонки")
                }
                if (role in setOf("technician", "owner", "dispatcher")) {
                    tabs["customers"] = if (role == "technician") {
                        label("My Customers", "Мои клиенты")
                    } else {
                        label("Customers", "Клиенты")
                    }
                }
                if (role == "owner") {
                    tabs["phone"] = label("Dialer", "Телефон")
                }
                tabs["jobs"] = label("Jobs", "Заявки")
                tabs["calendar"] = label("Calendar", "Календарь")
                if (role in setOf("owner", "technician")) {
                    tabs["market/jobs"] = label("Marketplace", "Биржа")
                }
                if (role == "technician") {
                    tabs["technician/messages"] = label("Messages", "Сообщения")
                }
                if (role in setOf("owner", "dispatcher")) {
                    tabs["messages"] = label("Messages", "Сообщения")
                    tabs["estimates"] = label("Estimates", "Сметы")
                    tabs["invoices"] = label("Invoices", "Счета")
                }
                if (role == "exchange_technician") {
                    tabs["exchange/offers"] = label("Offers", "Предложения")
                }
                // Shown only for an owner whose profile enables both continuous_voice and
                // development_enabled.
                if (enhanced && development && role == "owner") {
                    tabs["development"] = "AI Development"
                }
                Row(
                    Modifier.horizontalScroll(rememberScrollState()),
                    horizontalArrangement = Arrangement.spacedBy(5.dp),
                ) {
                    // A chip click is ignored while an action runs or the microphone records, so
                    // the tab cannot change in the middle of either.
                    for ((key, value) in tabs) {
                        FilterChip(
                            section == key,
                            { if (!busy && !micActive) refresh(key) },
                            label = { Text(value) },
                        )
                    }
                }
                if (enhanced) {
                    client?.let {
                        // The tab callback switches only to keys present in this role's map, so a
                        // requested tab the role lacks is ignored.
                        ContinuousTalk(
                            it,
                            language,
                            development && role == "owner",
                            section != "assistant",
                        ) { tab ->
                            if (tabs.containsKey(tab)) refresh(tab)
                        }
                    }
                }
                // The first matching branch wins. The owner's phone tab and the enhanced assistant
                // keep only a spacer, because TechnicianPhone and ContinuousTalk are already drawn
                // above.
                if (section == "phone" && role == "owner") {
                    Spacer(Modifier.weight(1f))
                } else if (section == "development" && enhanced) {
                    client?.let {
                        DevelopmentScreen(it, language, Modifier.weight(1f))
                    }
                } else if (section == "assistant" && enhanced) {
                    Spacer(Modifier.weight(1f))
                } else if (section == "assistant") {
                    OutlinedTextField(
                        prompt,
                        { prompt = it },
                        Modifier.fillMaxWidth(),
                        label = { Text(label("Ask the assistant", "Вопрос ассистенту")) },
                    )
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        Button(
                            {
                                // One button serves three cases: stop an active recording, start
                                // at once when RECORD_AUDIO is already granted, or ask for it,
                                // after which the launcher callback starts recording.
                                if (micActive) {
                                    stopAudio()
                                } else if (context.checkSelfPermission(Manifest.permission.RECORD_AUDIO) ==
                                    PackageManager.PERMISSION_GRANTED
                                ) {
                                    startAudio()
                                } else {
                                    microphonePermission.launch(Manifest.permission.RECORD_AUDIO)
                                }
                            },
                            enabled = !busy,
                        ) {
                            Text(if (micActive) label("Stop", "Стоп") else label("Speak", "Говорить"))
                        }
                        Button(
                            {
                                // Sends the prompt text and the current language. A pending
                                // approval in the reply replaces any earlier one, and a reply
                                // without one clears it.
                                action {
                                    val activeClient = client ?: return@action
                                    val reply = activeClient.post(
                                        "assistant",
                                        JSONObject().put("prompt", prompt).put("language", language),
                                    )
                                    answer = reply.optString("answer")
                                    approval = reply.optJSONObject("approval")
                                    // QUEUE_FLUSH drops anything still being spoken, so only the
                                    // newest answer is heard. Nothing is spoken if the engine
                                    // never reported success.
                                    if (ttsReady) tts.speak(answer, TextToSpeech.QUEUE_FLUSH, null, "answer")
                                }
                            },
                            enabled = !busy && !micActive,
                        ) { Text(label("Send", "Отправить")) }
                    }
                    if (answer.isNotBlank()) Text(answer)
                    approval?.let { pendingApproval ->
                        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                            // Draws two buttons, approve and reject, that post the same id with
                            // opposite decisions. After either succeeds, the approval row
                            // disappears.
                            for (approve in listOf(true, false)) {
                                Button(
                                    {
                                        action {
                                            val activeClient = client ?: return@action
                                            val reply = activeClient.post(
                                                "assistant/approval",
                                                JSONObject()
                                                    .put("id", pendingApproval.optString("id"))
                                                    .put("approved", approve),
                                            )
                                            approval = null
                                            answer = reply.optString("answer")
                                        }
                                    },
                                    enabled = !busy,
                                ) {
                                    Text(if (approve) label("Approve", "Подтвердить") else label("Reject", "Отклонить"))
                                }
                            }
                        }
                    }
                } else {
                    // Reloads the current tab; the assistant, development and phone tabs never
                    // reach this branch.
                    OutlinedButton({ refresh(section) }, enabled = !busy) { Text(label("Refresh", "Обновить")) }
                    if (section == "customers" && outbox != null) {
                        OutlinedButton({ customerForm = JSONObject() }, enabled = !busy) {
                            Text(label("New customer", "Новый клиент"))
                        }
                    }
                    // On the customers tab, queued drafts count as content, so "No records"
                    // appears only when both the rows and the drafts are empty.
                    if (rows.isEmpty() && (section != "customers" || drafts.isEmpty())) {
                        Text(label("No records", "Записей нет"))
                    }
                    LazyColumn(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                        if (section == "customers") {
                            // Local drafts are listed before the server rows. Tapping one opens
                            // the form with that draft, including its key.
                            items(drafts) { draft ->
                                OutlinedButton({ customerForm = draft }, Modifier.fillMaxWidth()) {
                                    Text(draft.optJSONObject("fields")?.optString("name").orEmpty())
                                }
                            }
                        }
                        // Each row is handed the full set of state objects, because row actions
                        // may reload the tab or sign the user out.
                        items(rows) { row ->
                            CrmRowDetails(row, coroutine, sessionVault, context, microphone, ru, sectionState, roleState, busyState, clientState, rowsState, messageState, cacheState, timerState, micActiveState, outboxState, customerFormState, draftsState, enhancedState, developmentState, approvalState, promptState, answerState)
                        }
                    }
                }
                Row(horizontalArrangement = Arrangement.spacedBy(5.dp)) {
                    // POST_NOTIFICATIONS is a runtime permission only from Android 13 (TIRAMISU),
                    // so older versions get no button.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                        TextButton({ notificationPermission.launch(Manifest.permission.POST_NOTIFICATIONS) }) {
                            Text(label("Notifications", "Уведомления"))
                        }
                    }
                    TextButton(
                        {
                            action {
                                // The server session is ended first; the stored session, cache and
                                // in-memory state are reset even when that fails.
                                logoutAndReset(sessionVault, clientState, cacheState, context, microphone, timerState, micActiveState, sectionState, roleState, outboxState, customerFormState, draftsState, enhancedState, developmentState, rowsState, approvalState, promptState, answerState)
                            }
                        },
                        enabled = !busy,
                    ) { Text(label("Sign out", "Выйти")) }
                }
            }
            // A new customer is an empty JSONObject, so optJSONObject("fields") gives null and the
            // dialog opens with blank fields.
            customerForm?.let { form ->
                CustomerEntry(ru, form.optJSONObject("fields"), busy, { customerForm = null }) { fields ->
                    action {
                        // An opened draft passes its key, so it replaces itself; a new customer has
                        // none. Without an outbox, the form just closes.
                        outbox?.let { queue ->
                            queue.save(fields, form.optString("key").ifEmpty { null })
                            // Re-reads the queue after saving, so the list shows the replaced or
                            // added draft.
                            drafts = queue.pending()
                        }
                        customerForm = null
                    }
                }
            }
            // Both errors and neutral notices, such as the offline snapshot notice, use the error
            // color.
            if (message.isNotBlank()) Text(message, color = MaterialTheme.colorScheme.error)
        }
    }
}

// Picks the Russian text when ru is true, otherwise the English one.
fun crmScreenLabel(ru: Boolean, en: String, russian: String) = if (ru) russian else en
/**
 * Returns the screen to the signed-out state: it stops the SIP service, the recording and the
 * timer, and resets every session-related state to its default. Because client becomes null, the
 * sign-in form appears. The username and language are not passed in, so they stay as they were.
 * The stored session and cache contents are not touched here; callers clear those first.
 */
fun crmScreenResetSession(
    context: Context,
    microphone: Microphone,
    voiceJob: MutableState<Job?>,
    recording: MutableState<Boolean>,
    section: MutableState<String>,
    client: MutableState<CrmClient?>,
    activeRole: MutableState<String>,
    outbox: MutableState<CustomerOutbox?>,
    form: MutableState<JSONObject?>,
    drafts: MutableState<List<JSONObject>>,
    enhanced: MutableState<Boolean>,
    development: MutableState<Boolean>,
    offline: MutableState<OfflineCache?>,
    rows: MutableState<List<JSONObject>>,
    approval: MutableState<JSONObject?>,
    prompt: MutableState<String>,
    answer: MutableState<String>,
) {
    context.stopService(Intent(context, SipService::class.java))
    microphone.abort()
    voiceJob.value?.cancel()
    recording.value = false
    // "assistant" is the default tab for the next sign-in, although crmScreenAttach sets it again.
    section.value = "assistant"
    client.value = null
    activeRole.value = ""
    outbox.value = null
    form.value = null
    drafts.value = emptyList()
    enhanced.value = false
    development.value = false
    offline.value = null
    rows.value = emptyList()
    approval.value = null
    prompt.value = ""
    answer.value = ""
}
/**
 * Runs a suspend block in the screen's scope with the busy flag raised, so buttons disabled by
 * busy stay off until it ends. A call made while busy is already true is dropped, not queued. Any
 * failure ends up as the generic retry message. A 401 first wipes the stored session and cache and
 * resets the screen.
 */
fun crmScreenAction(
    scope: CoroutineScope,
    busy: MutableState<Boolean>,
    session: OfflineCache,
    message: MutableState<String>,
    offline: MutableState<OfflineCache?>,
    context: Context,
    microphone: Microphone,
    voiceJob: MutableState<Job?>,
    recording: MutableState<Boolean>,
    section: MutableState<String>,
    client: MutableState<CrmClient?>,
    activeRole: MutableState<String>,
    outbox: MutableState<CustomerOutbox?>,
    form: MutableState<JSONObject?>,
    drafts: MutableState<List<JSONObject>>,
    enhanced: MutableState<Boolean>,
    development: MutableState<Boolean>,
    rows: MutableState<List<JSONObject>>,
    approval: MutableState<JSONObject?>,
    prompt: MutableState<String>,
    answer: MutableState<String>,
    ru: Boolean,
    block: suspend () -> Unit,
) {
    if (busy.value) {
        return
    }
    scope.launch {
        // Set inside the coroutine and cleared in finally, so busy returns to false on success,
        // failure and cancellation alike.
        busy.value = true
        message.value = ""
        try {
            block()
        } catch (error: ApiFailure) {
            // On 401, clear the stored session and the cache, then reset the screen.
            if (error.status == 401) {
                session.clear()
                offline.value?.clear()
                crmScreenResetSession(
                    context,
                    microphone,
                    voiceJob,
                    recording,
                    section,
                    client,
                    activeRole,
                    outbox,
                    form,
                    drafts,
                    enhanced,
                    development,
                    offline,
                    rows,
                    approval,
                    prompt,
                    answer,
                )
            }
            // After a 401 reset the user also sees this message above the sign-in form.
            message.value = crmScreenLabel(ru, "Service temporarily unavailable. Please try again", "Сервис временно недоступен. Попробуйте ещё раз")
        } catch (_: Exception) {
            message.value = crmScreenLabel(ru, "Service temporarily unavailable. Please try again", "Сервис временно недоступен. Попробуйте ещё раз")
        } finally {
            busy.value = false
        }
    }
}
/**
 * Applies a signed-in profile to the screen: identity, feature flags, per-account caches, the
 * start tab and finally the client. company is the base URL state that CrmScreen passes in. Every
 * sign-in and restore goes through here, before anything reads the cache or the outbox.
 */
fun crmScreenAttach(
    context: Context,
    account: MutableState<String>,
    activeRole: MutableState<String>,
    enhanced: MutableState<Boolean>,
    development: MutableState<Boolean>,
    company: MutableState<String>,
    offline: MutableState<OfflineCache?>,
    outbox: MutableState<CustomerOutbox?>,
    section: MutableState<String>,
    client: MutableState<CrmClient?>,
    crm: CrmClient,
    profile: JSONObject,
) {
    account.value = profile.getString("username")
    activeRole.value = profile.getString("role")
    enhanced.value = profile.optBoolean("continuous_voice")
    development.value = profile.optBoolean("development_enabled")
    // Cache keys are scoped per company, role and user.
    val namespace = "${company.value}|${activeRole.value}|${account.value}"
    offline.value = OfflineCache(context, "rows|$namespace")
    // These are the same three roles that get a customers tab, and only they can queue drafts.
    outbox.value = if (activeRole.value in setOf("owner", "technician", "dispatcher")) {
        CustomerOutbox(OfflineCache(context, "outbox|$namespace", true))
    } else null
    // exchange_technician has no assistant tab, so it starts on jobs instead.
    section.value = if (activeRole.value == "exchange_technician") "jobs" else "assistant"
    // Set last, because a non-null client is what switches the UI to the tabs and starts the
    // draft-upload effect; by then the outbox and cache are already in place.
    client.value = crm
    if (outbox.value != null) {
        DraftSyncJob.schedule(context)
    }
}

// Audio recording helpers of CrmScreen: they stop and start the microphone
// and schedule the automatic stop.

private fun crmScreenStopAudio(
    recording: MutableState<Boolean>,
    timer: MutableState<Job?>,
    microphone: Microphone,
    client: MutableState<CrmClient?>,
    language: MutableState<String>,
    prompt: MutableState<String>,
    scope: CoroutineScope,
    busy: MutableState<Boolean>,
    cache: OfflineCache,
    message: MutableState<String>,
    cacheState: MutableState<OfflineCache?>,
    context: Context,
    section: MutableState<String>,
    role: MutableState<String>,
    outbox: MutableState<CustomerOutbox?>,
    customerForm: MutableState<JSONObject?>,
    drafts: MutableState<List<JSONObject>>,
    enhanced: MutableState<Boolean>,
    development: MutableState<Boolean>,
    rows: MutableState<List<JSONObject>>,
    approval: MutableState<JSONObject?>,
    answer: MutableState<String>,
    ru: Boolean,
) {
    // The flag is cleared before the upload starts, so a second call from the button or the timer
    // returns here and never finishes the recording twice.
    if (!recording.value) return
    // When the timer itself calls this, it cancels its own job. The upload still runs, because
    // crmScreenAction launches in the screen scope and not as a child of the timer.
    timer.value?.cancel()
    recording.value = false
    // If another action holds busy, this call is dropped; the recording is then never finished or
    // uploaded, although micActive is already false.
    crmScreenAction(scope, busy, cache, message, cacheState, context, microphone, timer, recording, section, client, role, outbox, customerForm, drafts, enhanced, development, rows, approval, prompt, answer, ru) {
        val file = microphone.finish()
        try {
            // The transcript replaces whatever prompt text was there; the user then presses Send.
            prompt.value = checkNotNull(client.value).speech(file, language.value).getString("text")
        } finally {
            // The recorded file is deleted whether transcription succeeds or throws.
            file.delete()
        }
    }
}

/**
 * Starts recording and arms a 25-second auto-stop. It does nothing while an action is running. If
 * the microphone fails to start, micActive stays false and only a message is shown.
 */
private fun crmScreenStartAudio(
    microphone: Microphone,
    scope: CoroutineScope,
    busy: MutableState<Boolean>,
    micActive: MutableState<Boolean>,
    timer: MutableState<Job?>,
    client: MutableState<CrmClient?>,
    language: MutableState<String>,
    prompt: MutableState<String>,
    cache: OfflineCache,
    message: MutableState<String>,
    cacheState: MutableState<OfflineCache?>,
    context: Context,
    section: MutableState<String>,
    role: MutableState<String>,
    outbox: MutableState<CustomerOutbox?>,
    customerForm: MutableState<JSONObject?>,
    drafts: MutableState<List<JSONObject>>,
    enhanced: MutableState<Boolean>,
    development: MutableState<Boolean>,
    rows: MutableState<List<JSONObject>>,
    approval: MutableState<JSONObject?>,
    answer: MutableState<String>,
    ru: Boolean,
) {
    if (busy.value) return
    try {
        microphone.start()
        micActive.value = true
        // The job is stored in the timer state so that a manual stop, a session reset or disposal
        // can cancel it before it fires.
        timer.value = scope.launch {
            // Stop the recording on its own after 25 seconds.
            delay(25_000L)
            crmScreenStopAudio(micActive, timer, microphone, client, language, prompt, scope, busy, cache, message, cacheState, context, section, role, outbox, customerForm, drafts, enhanced, development, rows, approval, answer, ru)
        }
    } catch (e: Exception) {
        message.value = crmScreenLabel(ru, "Microphone unavailable", "Микрофон недоступен")
    }
}

/**
 * Replaces the rows with the objects in the data's "items" array. For example, {"items":[{…},{…}]}
 * gives two rows. A missing or non-array "items" gives an empty list, and an element that is not
 * an object makes getJSONObject throw.
 */
fun crmScreenApplyRows(rows: MutableState<List<JSONObject>>, data: JSONObject) {
    val array = data.optJSONArray("items")
    rows.value = array?.let { (0 until it.length()).map { index -> it.getJSONObject(index) } } ?: emptyList()
}

// Switches to the given tab and reloads its rows; a lost session signs the user out,
// and a network error falls back to the offline snapshot of the tab.
private fun crmScreenRefresh(section: MutableState<String>, rows: MutableState<List<JSONObject>>, customerForm: MutableState<JSONObject?>,
    sessionVault: OfflineCache, client: MutableState<CrmClient?>, offline: MutableState<OfflineCache?>, context: Context, microphone: Microphone,
    timer: MutableState<Job?>, micActive: MutableState<Boolean>, role: MutableState<String>, customerOutbox: MutableState<CustomerOutbox?>, staffDrafts: MutableState<List<JSONObject>>, enhanced: MutableState<Boolean>, development: MutableState<Boolean>, approval: MutableState<JSONObject?>, query: MutableState<String>, answer: MutableState<String>, ru: Boolean, message: MutableState<String>,
    scope: CoroutineScope, refreshing: MutableState<Boolean>, tab: String
) {
    // The tab is switched before anything else, so the chip highlights even if the load is dropped
    // or fails.
    section.value = tab
    // These tabs have no rows to fetch, so switching is all that happens.
    if (tab in setOf("assistant", "development", "phone")) return
    // Rows and any open form are cleared at once, so the previous tab's data is never shown under
    // the new tab while loading.
    rows.value = emptyList()
    customerForm.value = null
    crmScreenAction(
        scope, refreshing, sessionVault, message, offline, context, microphone, timer, micActive, section, client, role, customerOutbox,
        customerForm, staffDrafts, enhanced, development, rows, approval, query, answer, ru
    ) {
        val crm = checkNotNull(client.value)
        // A client that reports itself inactive is handled like a 401, except that the message
        // asks the user to sign in again.
        if (!crm.active()) {
            sessionVault.clear()
            offline.value?.clear()
            crmScreenResetSession(context, microphone, timer, micActive, section, client, role, customerOutbox, customerForm, staffDrafts, enhanced, development, offline, rows, approval, query, answer)
            message.value = crmScreenLabel(ru, "Sign in again", "Войдите снова")
            return@crmScreenAction
        }
        try {
            // Drafts are re-read before the network call, so they show on the customers tab even
            // when the request fails.
            if (tab == "customers") {
                val outbox = customerOutbox.value
                staffDrafts.value = outbox?.pending() ?: emptyList()
            }
            val data = crm.get(tab)
            crmScreenApplyRows(rows, data)
            // A failed snapshot write is ignored, so a cache problem never hides rows that loaded
            // fine.
            runCatching { offline.value?.save(tab, data) }
        } catch (error: ApiFailure) {
            // Caught first and rethrown, so an ApiFailure is never handled by the IOException
            // branch below and reaches crmScreenAction's 401 handling.
            throw error
        } catch (error: IOException) {
            // With no cache, or no snapshot for this tab, the network error is rethrown and the
            // user gets the generic retry message.
            val cache = offline.value ?: throw error
            val cached = cache.load(tab) ?: throw error
            crmScreenApplyRows(rows, cached)
            message.value = crmScreenLabel(ru, "Offline snapshot", "Сохранённые данные офлайн")
        }
    }
}

/**
 * A dialog for editing name, phone and email. It returns a fresh JSONObject of the three strings
 * through onSave and leaves saving and closing to the caller. While busy, outside taps are ignored
 * and both buttons are disabled, so the form cannot be closed while a save is in progress.
 */
@Composable
@Suppress("LongMethod")
private fun CustomerEntry(
    ru: Boolean,
    customer: JSONObject?,
    busy: Boolean,
    close: () -> Unit,
    onSave: (JSONObject) -> Unit,
) {
    // Field values are reset whenever a different customer is shown.
    var name by remember(customer) { mutableStateOf(customer?.optString("name").orEmpty()) }
    var phone by remember(customer) { mutableStateOf(customer?.optString("phone").orEmpty()) }
    var email by remember(customer) { mutableStateOf(customer?.optString("email").orEmpty()) }
    AlertDialog(
        onDismissRequest = { if (!busy) close() },
        confirmButton = {
            TextButton(
                onClick = {
                    onSave(
                        JSONObject()
                            .put("name", name)
                            .put("phone", phone)
                            .put("email", email),
                    )
                },
                enabled = !busy,
            ) {
                Text(if (ru) "Сохранить" else "Save")
            }
        },
        dismissButton = {
            TextButton(onClick = close, enabled = !busy) {
                Text(if (ru) "Отменить" else "Cancel")
            }
        },
        title = { Text(if (ru) "Карточка клиента" else "Customer details") },
        text = {
            Column {
                // Edits that would pass the length cap are ignored whole: name 160, phone 40,
                // email 254 characters. For example, a 300-character paste into email leaves the
                // field unchanged.
                OutlinedTextField(
                    value = name,
                    onValueChange = { if (it.length <= 160) name = it },
                    label = { Text(if (ru) "Имя" else "Name") },
                    singleLine = true,
                )
                OutlinedTextField(
                    value = phone,
                    onValueChange = { if (it.length <= 40) phone = it },
                    label = { Text(if (ru) "Телефон" else "Phone") },
                    singleLine = true,
                )
                OutlinedTextField(
                    value = email,
                    onValueChange = { if (it.length <= 254) email = it },
                    label = { Text("Email") },
                    singleLine = true,
                )
            }
        },
    )
}

// Reloads the row's tab once its action is done. The reload waits until the caller has released
// the busy flag, so it is not dropped as a second action.
fun rowAction(row: JSONObject, client: MutableState<CrmClient?>, section: MutableState<String>, rows: MutableState<List<JSONObject>>, scope: CoroutineScope, busy: MutableState<Boolean>,
    sessionVault: OfflineCache, message: MutableState<String>, cacheState: MutableState<OfflineCache?>, context: Context, microphone: Microphone, timer: MutableState<Job?>, micActive: MutableState<Boolean>,
    role: MutableState<String>, outbox: MutableState<CustomerOutbox?>, customerForm: MutableState<JSONObject?>, drafts: MutableState<List<JSONObject>>, enhanced: MutableState<Boolean>,
    development: MutableState<Boolean>, approval: MutableState<JSONObject?>, prompt: MutableState<String>, answer: MutableState<String>, ru: Boolean
) {
    scope.launch {
        // Suspends until busy reads false and returns at once if it already is, so the refresh
        // starts only after the row's own action has released the flag.
        snapshotFlow { busy.value }.first { !it }
        crmScreenRefresh(section, rows, customerForm, sessionVault, client, cacheState, context, microphone, timer, micActive, role, outbox, drafts, enhanced, development, approval, prompt, answer, ru, message, scope, busy, section.value)
    }
}
