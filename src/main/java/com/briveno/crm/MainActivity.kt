package com.briveno.crm

import android.Manifest
import android.content.pm.PackageManager
import android.os.Build
import android.speech.tts.TextToSpeech
import androidx.activity.ComponentActivity
import androidx.activity.compose.rememberLauncherForActivityResult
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
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import java.io.IOException
import kotlin.coroutines.cancellation.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import org.json.JSONObject

@Composable
fun CrmScreen(activity: ComponentActivity) {
    val context = LocalContext.current
    val coroutine = rememberCoroutineScope()
    val microphone = remember { Microphone(context) }
    var ttsReady by remember { mutableStateOf(false) }
    // Initialisation is asynchronous. `ttsReady` becomes true only on SUCCESS, and speech is
    // skipped until then.
    val tts = remember {
        TextToSpeech(context) { status ->
            ttsReady = status == TextToSpeech.SUCCESS
        }
    }
    var micActive by remember { mutableStateOf(false) }
    var timer by remember { mutableStateOf<Job?>(null) }

    // Connection settings
    var base by remember { mutableStateOf("https://crm.example") }
    var name by remember { mutableStateOf("") }
    var password by remember { mutableStateOf("") }
    var language by remember { mutableStateOf("ru") }
    var client by remember { mutableStateOf<CrmClient?>(null) }
    var cache by remember { mutableStateOf<OfflineCache?>(null) }

    var message by remember { mutableStateOf("") }
    var busy by remember { mutableStateOf(false) }
    var section by remember { mutableStateOf("assistant") }
    var role by remember { mutableStateOf("") }

    // The vault is keyed on `context`, so a new context gets a new vault instance.
    val sessionVault = remember(context) {
        OfflineCache(context, "native-session-v3", true)
    }
    var restoring by remember { mutableStateOf(true) }

    var outbox by remember { mutableStateOf<CustomerOutbox?>(null) }
    var drafts by remember { mutableStateOf<List<JSONObject>>(emptyList()) }
    var customerForm by remember { mutableStateOf<JSONObject?>(null) }
    var enhanced by remember { mutableStateOf(false) }
    var development by remember { mutableStateOf(false) }
    var rows by remember { mutableStateOf<List<JSONObject>>(emptyList()) }
    var prompt by remember { mutableStateOf("") }
    var answer by remember { mutableStateOf("") }
    var approval by remember { mutableStateOf<JSONObject?>(null) }

    // Only "ru" selects Russian labels. The toggle switches between "ru" and "en".
    val ru = language == "ru"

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

    // Runs once per composition. The `finally` always clears `restoring`, even on the early
    // returns, so the spinner gives way to the sign-in form or the signed-in screen.
    LaunchedEffect(Unit) {
        try {
            val saved = sessionVault.load("session") ?: return@LaunchedEffect
            val restored = CrmClient(base)
            if (!restored.restore(saved)) {
                sessionVault.clear()
                return@LaunchedEffect
            }
            // This is the profile stored at sign-in. It is used as is when the device is offline.
            var profile = saved.getJSONObject("profile")
            try {
                profile = restored.get("me")
            } catch (failure: ApiFailure) {
                // A 401 drops the stored session. Rethrowing reaches the outer catch, which asks
                // the user to sign in.
                if (failure.status == 401) sessionVault.clear()
                throw failure
            } catch (e: IOException) {
                // Offline: keep the profile stored with the session.
            }
            attach(restored, profile)
            drafts = outbox?.pending() ?: emptyList()
            if (section == "jobs") refresh(section)
        } catch (e: Exception) {
            message = label("Sign in to continue", "Войдите для продолжения")
        } finally {
            restoring = false
        }
    }

    // Pushes customer drafts saved offline every 30 seconds while signed in.
    LaunchedEffect(client, outbox) {
        val activeClient = client ?: return@LaunchedEffect
        val activeOutbox = outbox ?: return@LaunchedEffect
        while (true) {
            try {
                // The server is contacted only when some draft has no "error" field. Drafts marked
                // with an error do not trigger a sync on their own.
                if (activeOutbox.pending().any { !it.has("error") }) {
                    val me = activeClient.get("me")
                    // The account is re-checked before posting, so drafts are never sent under a
                    // different user or role. A mismatch takes the same path as an expired
                    // session.
                    if (me.getString("role") != role || me.getString("username") != name) {
                        throw ApiFailure(401, "account_changed")
                    }
                    activeOutbox.sync { path, body -> activeClient.post(path, body) }
                    drafts = activeOutbox.pending()
                    // The customer list is reloaded only when it will not disturb work in
                    // progress: no action running and no form open.
                    if (section == "customers" && !busy && customerForm == null) {
                        refresh("customers")
                    }
                }
            } catch (failure: ApiFailure) {
                // A 401 signs the user out locally (session, cache and state) and ends the loop.
                // Other API failures are ignored until the next round.
                if (failure.status == 401) {
                    sessionVault.clear()
                    cache?.clear()
                    resetSession()
                    return@LaunchedEffect
                }
            } catch (e: CancellationException) {
                throw e
            } catch (e: IOException) {
                // No network: retry on the next round.
            } catch (e: Exception) {
                message = label("Could not read saved drafts.", "Не удалось прочитать сохранённые черновики.")
                return@LaunchedEffect
            }
            // 30_000 ms is 30 s. The delay is also where cancellation takes effect between rounds.
            delay(30_000)
        }
    }

    // Releases the timer, microphone and speech engine when the screen leaves composition. `stop`
    // comes before `shutdown`.
    DisposableEffect(Unit) {
        onDispose {
            timer?.cancel()
            microphone.stop()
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
                            // The profile is stored with the session so a later restore can show
                            // it without network access.
                            sessionVault.save("session", signedIn.session().put("profile", profile))
                            attach(signedIn, profile)
                        }
                    },
                    enabled = !busy,
                ) { Text(label("Sign in", "Войти")) }
            } else {
                // `TechnicianPhone` is composed for both roles whatever tab is selected. The last
                // argument only tells it whether the phone tab is active, and only owners get that
                // tab.
                if (role in setOf("owner", "technician")) {
                    client?.let {
                        TechnicianPhone(name, role, ru, it, section == "phone")
                    }
                }
                // Insertion order is kept, so it sets the chip order. Jobs and calendar are added
                // for every role.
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
                // This tab needs the enhanced mode, development mode and the owner role together.
                // Its label is not translated.
                if (enhanced && development && role == "owner") {
                    tabs["development"] = "AI Development"
                }
                Row(
                    Modifier.horizontalScroll(rememberScrollState()),
                    horizontalArrangement = Arrangement.spacedBy(5.dp),
                ) {
                    // Switching tabs is ignored while an action runs or the microphone is
                    // recording.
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
                        // Voice navigation only opens tabs this role already has.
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
                // The owner's phone section shows no list here. A weighted spacer takes the
                // remaining height instead.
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
                                // Recording starts directly when permission is already granted.
                                // Otherwise the permission result callback starts it.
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
                                action {
                                    val activeClient = client ?: return@action
                                    val reply = activeClient.post(
                                        "assistant",
                                        JSONObject().put("prompt", prompt).put("language", language),
                                    )
                                    answer = reply.optString("answer")
                                    approval = reply.optJSONObject("approval")
                                    // QUEUE_FLUSH drops any answer still being spoken, so only the
                                    // latest reply is heard.
                                    if (ttsReady) tts.speak(answer, TextToSpeech.QUEUE_FLUSH, null, "answer")
                                }
                            },
                            enabled = !busy && !micActive,
                        ) { Text(label("Send", "Отправить")) }
                    }
                    if (answer.isNotBlank()) Text(answer)
                    approval?.let { pendingApproval ->
                        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                            // Both buttons post the same approval id and differ only in the
                            // `approved` flag.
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
                                            // The approval buttons are hidden only after the post
                                            // returns.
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
                    OutlinedButton({ refresh(section) }, enabled = !busy) { Text(label("Refresh", "Обновить")) }
                    if (section == "customers" && outbox != null) {
                        OutlinedButton({ customerForm = JSONObject() }, enabled = !busy) {
                            Text(label("New customer", "Новый клиент"))
                        }
                    }
                    // "No records" appears only when nothing at all is listed. In the customers
                    // section, offline drafts count as records.
                    if (rows.isEmpty() && (section != "customers" || drafts.isEmpty())) {
                        Text(label("No records", "Записей нет"))
                    }
                    LazyColumn(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                        if (section == "customers") {
                            // Offline drafts are listed above server rows. Tapping one opens the
                            // form with that draft.
                            items(drafts) { draft ->
                                OutlinedButton({ customerForm = draft }, Modifier.fillMaxWidth()) {
                                    Text(draft.optJSONObject("fields")?.optString("name").orEmpty())
                                }
                            }
                        }
                        items(rows) { row ->
                            Text(row.optString("title", row.optString("name")))
                        }
                    }
                }
                Row(horizontalArrangement = Arrangement.spacedBy(5.dp)) {
                    // POST_NOTIFICATIONS is a runtime permission only from API 33 (TIRAMISU), so
                    // the button is hidden on older versions.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                        TextButton({ notificationPermission.launch(Manifest.permission.POST_NOTIFICATIONS) }) {
                            Text(label("Notifications", "Уведомления"))
                        }
                    }
                    TextButton(
                        {
                            action {
                                // The stored session and cache are cleared before the in-memory
                                // state is reset.
                                sessionVault.clear()
                                cache?.clear()
                                resetSession()
                            }
                        },
                        enabled = !busy,
                    ) { Text(label("Sign out", "Выйти")) }
                }
            }
            // A new customer starts as an empty object, so `fields` is null and the form opens
            // blank.
            customerForm?.let { form ->
                CustomerEntry(ru, form.optJSONObject("fields"), busy, { customerForm = null }) { fields ->
                    action {
                        // `put` changes the form object itself, so an existing draft gets the new
                        // fields before it is added. Without an outbox, the form just closes.
                        outbox?.let { queue ->
                            queue.add(form.put("fields", fields))
                            drafts = queue.pending()
                        }
                        customerForm = null
                    }
                }
            }
            if (message.isNotBlank()) Text(message, color = MaterialTheme.colorScheme.error)
        }
    }
}
