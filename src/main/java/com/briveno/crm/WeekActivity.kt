/*
 * Shows the offline week of the active week user and lets them edit jobs while away from CRM. Each
 * edit or photo goes to WeekStore through a write, WeekSync is scheduled, and the screen reloads
 * its state from the store afterwards. A list of the visible jobs, sorted for today, opens onto
 * one job with its editable field groups. Operations the sync could not send are shown beside
 * CRM's values, and each can be sent again or discarded. When no week user is active the activity
 * closes at once.
 */
package com.briveno.crm

import android.content.ContentResolver
import android.net.Uri
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import java.time.LocalDate
import java.time.ZoneId
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.launch
import org.json.JSONObject

class WeekActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Without an active week user there is no stored week to show.
        val user = WeekStore.active(this) ?: return finish()
        setContent { MaterialTheme { OnCreateContent(this, user).Content() } }
    }

    // Follows FieldActivity's "field-ui" language, Russian unless set otherwise.
    fun tr(en: String, ru: String) = if (getSharedPreferences("field-ui", MODE_PRIVATE).getBoolean("ru", true)) ru else en

    // The picked photo as an upright JPEG of at most 1 MB, ready to store.
    fun loadBytes(resolver: ContentResolver, uri: Uri): ByteArray = WeekPhoto.jpeg(this, uri)

    /**
     * The shown state is replaced as a whole from the store. loaded becomes true after either
     * branch, so a locked store shows the empty list and its "No saved jobs" text rather than a
     * blank screen.
     */
    internal suspend fun reload(user: WeekUser, state: MutableState<WeekState>, loaded: MutableState<Boolean>) {
        state.value = try {
            WeekStore.state(this, user) { it }
        } catch (_: IllegalStateException) {
            // The store was locked (signed out or another user): nothing of this week is shown any more.
            WeekState()
        }
        loaded.value = true
    }

    /**
     * Keys not listed here show as they are: a queued "customer" change reads "customer: …".
     */
    private fun label(field: String) = when (field) {
        "title" -> tr("Title", "Название")
        "starts_at" -> tr("Start", "Начало")
        "status" -> tr("Status", "Статус")
        "work_performed" -> tr("Work performed", "Выполненные работы")
        "appliance_serial" -> tr("Serial number", "Серийный номер")
        else -> field
    }

    @Composable
    fun Screen(account: WeekUser) {
        val state = remember { mutableStateOf(WeekState()) }
        val loaded = remember { mutableStateOf(false) }
        val syncing = remember { mutableStateOf(false) }
        val warning = remember { mutableStateOf("") }
        // The open job's id starts from the intent's "job" extra, so a caller can land straight on
        // one job; an id the week does not show leaves job null below and the list appears.
        var open by remember { mutableStateOf(intent.getStringExtra("job")) }
        val scope = rememberCoroutineScope()
        // A new ScreenSync is built for each run; force is false for the automatic refresh on
        // opening and true for the Sync button.
        fun sync(force: Boolean) = ScreenSync(this, force, syncing, warning, account, state, loaded)
        // Queues a change in the store and schedules a sync; the screen shows it at once.
        fun change(write: (WeekState) -> Unit) { scope.launch {
            // Passing true makes this a write; the screen takes the written state only through the
            // reload below.
            try {
                WeekStore.state(this@WeekActivity, account, true, write)
                WeekSync.schedule(this@WeekActivity)
            } catch (e: CancellationException) {
                // Cancellation is passed on, so leaving the screen mid-write shows no warning.
                throw e
            } catch (_: Exception) {
                warning.value = tr("The change could not be saved.", "Не удалось сохранить правку.")
            }
            // Runs after success and failure alike, so the screen always matches what the store
            // holds.
            reload(account, state, loaded)
        } }
        val picker = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
            val job = open
            if (uri != null && job != null) scope.launch {
                try {
                    PickerAttachPhoto(this@WeekActivity, account, job, uri).attach()
                    WeekSync.schedule(this@WeekActivity)
                } catch (e: CancellationException) {
                    throw e
                } catch (_: Exception) {
                    warning.value = tr("The photo could not be attached.", "Не удалось прикрепить фото.")
                }
                reload(account, state, loaded)
            }
        }
        // Keyed on account, so the load and the opening refresh run once per user, not on each
        // recomposition.
        LaunchedEffect(account) {
            reload(account, state, loaded)
            // Online, a stale week is refreshed on opening; the button always refreshes it.
            if (WeekStore.online(this@WeekActivity)) sync(false).run()
        }
        val week = state.value
        // Goes through week.visible, so a job that a reload removed closes its detail and the list
        // shows, even though open still holds its id.
        val job = open?.let { week.visible(it) }
        // Only intercepts back while a job is open; from the list, back leaves the activity.
        BackHandler(job != null) { open = null }
        Column(
            Modifier.fillMaxSize().systemBarsPadding().imePadding().padding(horizontal = 12.dp, vertical = 4.dp),
            verticalArrangement = Arrangement.spacedBy(4.dp),
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                TextButton(onClick = { if (job != null) open = null else finish() }) { Text(tr("‹ Back", "‹ Назад")) }
                Spacer(Modifier.weight(1f))
                // Disabled while syncing is set, so the button cannot start a second run on top of
                // one in progress.
                TextButton(onClick = { scope.launch { sync(true).run() } }, enabled = !syncing.value) { Text(tr("Sync", "Синхронизировать")) }
            }
            if (syncing.value) LinearProgressIndicator(Modifier.fillMaxWidth())
            if (warning.value.isNotEmpty()) Text(warning.value, color = MaterialTheme.colorScheme.error)
            Column(Modifier.weight(1f).verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                // open is non-null here because job was derived from it.
                if (job != null) Job(account, open!!, job, week, ::change) { picker.launch("image/*") }
                else if (loaded.value) {
                    Text(tr("Offline week", "Неделя офлайн"), style = MaterialTheme.typography.headlineSmall)
                    // Today is taken in a fixed America/Los_Angeles zone, not the phone's, before
                    // it reaches SnapshotComparator.
                    val today = LocalDate.now(ZoneId.of("America/Los_Angeles"))
                    // Sorting by starts_at first and then with the stable sortedWith keeps start
                    // order among jobs the comparator ranks equal; toMap keeps that order.
                    val jobs = week.rows.keys().asSequence().toList().mapNotNull { id -> week.visible(id)?.let { id to it } }.toMap()
                        .entries.sortedBy { it.value.text("starts_at") }.sortedWith(SnapshotComparator(today))
                    if (jobs.isEmpty()) Text(tr("No saved jobs on this device.", "На телефоне нет сохранённых заказов."))
                    for ((id, row) in jobs) Column(Modifier.fillMaxWidth().clickable { open = id }.padding(vertical = 6.dp)) {
                        Text(row.text("title"), style = MaterialTheme.typography.titleMedium)
                        // A starts_at ending in "T09:30:00" gives "09:30"; without a 'T' its first
                        // five characters are used. Blank parts, including a lone space when both
                        // day and time are empty, are dropped before joining.
                        Text(listOf(row.text("calendar_day") + " " + row.text("starts_at").substringAfter('T').take(5), row.text("status"), row.text("customer")).filter { it.isNotBlank() }.joinToString(" · "))
                        // One errored operation is enough to show "Needs attention" in place of
                        // the waiting count.
                        val queued = week.queue.objects().filter { it.text("job") == id }
                        if (queued.isNotEmpty()) Text(
                            if (queued.any { it.has("error") }) tr("Needs attention", "Требует внимания")
                            else tr("Waiting to send: ${queued.size}", "Ждёт отправки: ${queued.size}"),
                            color = MaterialTheme.colorScheme.primary,
                        )
                    }
                    // Operations whose job is gone from the week can only be seen here.
                    Problems(week.queue.objects().filter { it.has("error") && !week.rows.has(it.text("job")) }, ::change)
                }
            }
        }
    }

    @Composable
    private fun Job(account: WeekUser, id: String, row: JSONObject, week: WeekState, change: ((WeekState) -> Unit) -> Unit, attach: () -> Unit) {
        Text(row.text("title"), style = MaterialTheme.typography.headlineSmall)
        Text(
            listOf(
                row.text("calendar_day") + " " + row.text("starts_at").substringAfter('T').take(5),
                row.text("customer"), row.text("address"), row.text("ownerPhone"), row.text("description"),
                listOf("appliance_type", "appliance_brand", "appliance_model").map { row.text(it) }.filter { it.isNotBlank() }.joinToString(" "),
            ).filter { it.isNotBlank() }.joinToString("\n")
        )
        // Only this job's failed operations are shown here; those waiting without an error are not
        // listed.
        Problems(week.queue.objects().filter { it.text("job") == id && it.has("error") }, change)
        // The same fields WeekBridge lets the page change for this role.
        if (account.role != "technician") Fields(id, row, "edit", mapOf("title" to 200, "starts_at" to 80), change)
        // Status and work are offered in every role; each group is its own kind, so one Save
        // queues one operation for that group only.
        Fields(id, row, "status", mapOf("status" to 30), change)
        Fields(id, row, "work", mapOf("work_performed" to 4000, "appliance_serial" to 120), change)
        // Counts the photo operations still queued for this job, not the photos the job already
        // has.
        val photos = week.queue.objects().count { it.text("job") == id && it.text("kind") == "photo" }
        if (photos > 0) Text(tr("Photos waiting to send: $photos", "Фото ждут отправки: $photos"))
        Button(onClick = attach) { Text(tr("Attach photo", "Прикрепить фото")) }
    }

    @Composable
    private fun Fields(id: String, row: JSONObject, kind: String, fields: Map<String, Int>, change: ((WeekState) -> Unit) -> Unit) {
        // Each box is remembered per job, field and stored value, so typed text survives
        // recomposition but resets to the new value once a reload changes the row.
        val values = fields.keys.associateWith { remember(id, it, row.text(it)) { mutableStateOf(row.text(it)) } }
        // An edit longer than the field's limit is refused whole: a paste that would take the
        // title past 200 characters leaves the box unchanged.
        values.forEach { (field, value) ->
            OutlinedTextField(
                value.value,
                { if (it.length <= fields.getValue(field)) value.value = it },
                Modifier.fillMaxWidth(),
                label = { Text(label(field)) },
                singleLine = field != "work_performed",
            )
        }
        // Save appears only while some box differs from the row. before holds the row's values of
        // the whole group, after the edited ones, and each save gets a fresh UUID token.
        if (values.any { (field, value) -> value.value != row.text(field) }) Button(onClick = {
            val before = JSONObject().apply { fields.keys.forEach { put(it, row.text(it)) } }
            val after = JSONObject().apply { values.forEach { (field, value) -> put(field, value.value) } }
            val token = UUID.randomUUID().toString()
            change { it.append(id, kind, before, after, token) }
        }) { Text(tr("Save", "Сохранить")) }
    }

    // Operations the sync could not send: the queued values beside the ones CRM holds now.
    @Composable
    private fun Problems(ops: List<JSONObject>, change: ((WeekState) -> Unit) -> Unit) {
        // ops are only those with an "error"; the caller chooses whether they belong to one job or
        // to none in the week.
        for (op in ops) Column(Modifier.fillMaxWidth().padding(vertical = 4.dp)) {
            val error = op.text("error")
            // Optional: without a "remote" object each line shows only the queued value.
            val remote = op.optJSONObject("remote")
            Text(
                when (error) {
                    "conflict" -> tr("Changed in CRM meanwhile", "Изменено в CRM за это время")
                    "unavailable" -> tr("This job is no longer available in CRM", "Заказ больше недоступен в CRM")
                    else -> tr("Not sent: $error", "Не отправлено: $error")
                },
                color = MaterialTheme.colorScheme.error,
            )
            val after = op.getJSONObject("after")
            // One line per queued field, e.g. "Status: done · CRM: open" when CRM holds a
            // different value.
            for (field in after.keys()) Text(
                label(field) + ": " + after.text(field) + (remote?.let { " · " + tr("CRM", "В CRM") + ": " + it.text(field) } ?: "")
            )
            // The operation's own id selects it in the store for both buttons.
            val token = op.text("id")
            Row {
                // Sending again takes CRM's current values as the base, so the queued ones replace them.
                if (error != "unavailable") TextButton(onClick = {
                    change { st -> st.operation(token)?.apply { remote?.let { put("before", it) }; remove("error"); remove("remote") } }
                }) { Text(tr("Send mine", "Отправить мои")) }
                // Offered for every error, including "unavailable", where sending again is not.
                TextButton(onClick = { change { it.remove(token) } }) { Text(tr("Discard mine", "Отменить мои")) }
            }
        }
    }
}
