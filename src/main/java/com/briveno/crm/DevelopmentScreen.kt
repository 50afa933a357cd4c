/*
 * Shows the development tasks for a CRM client and lets the user queue a new staging task, pick
 * one, answer its decision questions and resume it. A coroutine polls the client every 2.5 seconds
 * for as long as client.active() is true, refreshing the list and the selected task's detail. Each
 * task's last seen state is kept in a map, so the screen can raise a system notification when a
 * task moves into review or failed. The first poll only fills that map and raises no notification.
 * syncTasks makes the same kind of pass through client.tasks() and client.job(), writing into
 * caller-owned MutableState holders.
 */
package com.briveno.crm

import android.Manifest
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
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
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import java.util.concurrent.CancellationException
import org.json.JSONArray
import org.json.JSONObject

/**
 * Turns a nullable JSONArray into a list of its objects in index order; a null array gives an
 * empty list, and an element that is not an object makes getJSONObject throw.
 */
internal fun itemsOf(value: JSONArray?): List<JSONObject> =
    if (value == null) emptyList() else (0 until value.length()).map(value::getJSONObject)

/**
 * Posts one notice that a development task finished, with the text in Russian when ru is true.
 */
private fun developmentNotice(context: Context, key: String, ru: Boolean) {
    // From Android 13 (TIRAMISU) on, posting needs the runtime POST_NOTIFICATIONS grant, so
    // without it the notice is silently dropped.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
        context.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED
    ) return

    val manager = context.getSystemService(NotificationManager::class.java)
    val channelId = "crm-development"
    // The channel is created on every call; for an id that already exists, Android keeps the
    // existing channel rather than making a second one.
    manager.createNotificationChannel(
        NotificationChannel(channelId, "CRM development", NotificationManager.IMPORTANCE_DEFAULT),
    )
    // The notification id comes from the task id's hash, so a later notice for the same task
    // replaces the earlier one instead of stacking.
    manager.notify(
        key.hashCode(),
        Notification.Builder(context, channelId)
            .setSmallIcon(android.R.drawable.ic_dialog_info)
            .setContentTitle("Briveno CRM")
            .setContentText(if (ru) "Задание разработки завершено" else "Development task finished")
            .setVisibility(Notification.VISIBILITY_PRIVATE)
            .setAutoCancel(true)
            .build(),
    )
}

/**
 * One pass over the development tasks: the list, a notice for a task that moved from its state in
 * [previous] into review or failed (none on the initial pass), and the selected task's detail.
 */
suspend fun syncTasks(client: CrmClient, previous: Map<String, String>, context: Context, ru: Boolean, tasks: MutableState<List<JSONObject>>, initial: MutableState<Boolean>, selected: MutableState<String>, current: MutableState<JSONObject>) {
    val fresh = client.tasks()
    // When initial is true, only the list is stored and no notices fire, because there is no
    // earlier state to compare against.
    if (!initial.value) fresh.values.forEach { task ->
        val state = task.getString("state")
        val before = previous[task.getString("id")]
        // Example: previous holds "running" for a task that now reports "review", so a notice
        // fires. A task missing from previous, or one whose state did not change, gets none.
        if (before != null && before != state && state in setOf("review", "failed")) developmentNotice(context, task.getString("id"), ru)
    }
    tasks.value = fresh.values.toList()
    initial.value = false
    // With nothing selected, the first key of the fresh map is chosen, or the empty string when
    // there are no tasks, which skips the detail fetch below.
    if (selected.value.isEmpty()) selected.value = fresh.keys.firstOrNull().orEmpty()
    if (selected.value.isNotEmpty()) current.value = client.job(selected.value)
}

@Composable
fun DevelopmentScreen(client: CrmClient, language: String, modifier: Modifier = Modifier) {
    val ru = language == "ru"
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    var tasks by remember { mutableStateOf(emptyList<JSONObject>()) }
    // A null here means no task is selected; the first poll picks the list's first task.
    var selected by remember { mutableStateOf<String?>(null) }
    var selectedTask by remember { mutableStateOf<JSONObject?>(null) }
    var draft by remember { mutableStateOf("") }
    var error by remember { mutableStateOf("") }
    // Maps each task id to the state seen on the last poll; it lives across recompositions and is
    // only written inside the polling loop.
    val previousStates = remember { mutableMapOf<String, String>() }
    // Stays true until the first successful poll, which suppresses notices for states that were
    // already there when the screen opened.
    var syncing by remember { mutableStateOf(true) }

    // Poll tasks; notify when a known task moves into review or failed after the first sync.
    LaunchedEffect(client) {
        // The loop restarts when the client instance changes and ends when client.active() turns
        // false or the effect leaves composition.
        while (client.active()) {
            try {
                tasks = itemsOf(client.get("development").optJSONArray("items"))
                tasks.forEach { task ->
                    val id = task.getString("id")
                    val state = task.getString("state")
                    // put returns the state from the previous poll, or null the first time an id
                    // is seen, while also recording the new state.
                    val previous = previousStates.put(id, state)
                    if (!syncing && previous != null && previous != state && state in setOf("review", "failed")) {
                        developmentNotice(context, id, ru)
                    }
                }
                syncing = false
                // Only fills an empty selection; if the list is empty, optString is never reached
                // and selected stays null.
                if (selected == null) selected = tasks.firstOrNull()?.optString("id")
                // The selected task's detail is re-fetched on every cycle. While the same task is
                // still in review, the copy on screen stays, so answers being typed are kept.
                val fresh = selected?.let { client.get("development/$it") }
                // Example: the server copy and the shown copy are both in review with the same id,
                // so the shown copy stays. Any other case, including a null fresh when nothing is
                // selected, replaces it.
                if (!(fresh?.optString("state") == "review" && selectedTask?.optString("state") == "review" && selectedTask?.optString("id") == fresh?.optString("id"))) selectedTask = fresh
                error = ""
            } catch (exception: CancellationException) {
                throw exception
            } catch (exception: Exception) {
                error = exception.message.orEmpty()
            }
            // Sleeps 2,500 ms between polls, and failed polls wait the same interval.
            delay(2_500)
        }
    }

    Column(modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        OutlinedTextField(
            draft,
            { draft = it },
            modifier = Modifier.fillMaxWidth(),
            label = { Text(if (ru) "Задание для staging" else "Staging task") },
        )
        TextButton(
            {
                // The instruction is read before launching, so edits made while the request is in
                // flight are not sent.
                val instruction = draft.trim()
                scope.launch {
                    // The queued task goes to the top of the list; any entry with the same id is
                    // dropped first, so it is never listed twice. The draft is cleared only after
                    // the post succeeds.
                    try { val queued = client.post("development", JSONObject().put("instruction", instruction)); selected = queued.getString("id"); selectedTask = queued; draft = ""; tasks = listOf(queued) + tasks.filterNot { it.getString("id") == selected }; error = "" }
                    catch (exception: CancellationException) { throw exception }
                    catch (exception: Exception) { error = exception.message.orEmpty() }
                }
            },
            enabled = draft.length >= 8,
        ) { Text(if (ru) "Поставить в очередь" else "Queue task") }
        if (error.isNotBlank()) Text(error, color = MaterialTheme.colorScheme.error)
        // weight(1f) lets the list take the space left under the input, button and error text.
        LazyColumn(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            items(tasks) { task ->
                Row(
                    Modifier.fillMaxWidth().background(Color(0xfff4f4f4)).padding(10.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    TextButton(
                        {
                            scope.launch {
                                // The selection changes at once, but the detail is replaced only
                                // when the fetch succeeds, so a failure keeps the old detail under
                                // the new selection.
                                try { selected = task.getString("id"); selectedTask = client.get("development/${task.getString("id")}"); error = "" }
                                catch (exception: CancellationException) { throw exception }
                                catch (exception: Exception) { error = exception.message.orEmpty() }
                            }
                        },
                        Modifier.weight(1f),
                    ) { Text(task.getString("state") + "  " + task.getString("id").takeLast(6)) }
                    IconButton(
                        {
                            scope.launch {
                                // Resumes a task straight from its row with an empty body; the
                                // button is enabled only while the row's state is review, and the
                                // response becomes the selected task at the top of the list.
                                try { val resumed = client.post("development/${task.getString("id")}/resume", JSONObject()); selected = resumed.getString("id"); selectedTask = resumed; tasks = listOf(resumed) + tasks.filterNot { it.getString("id") == selected }; error = "" }
                                catch (exception: CancellationException) { throw exception }
                                catch (exception: Exception) { error = exception.message.orEmpty() }
                            }
                        },
                        enabled = task.getString("state") == "review",
                    ) { Icon(Icons.Default.Refresh, null) }
                }
            }
            // Detail is appended as one extra lazy item after the rows.
            selectedTask?.let { task ->
                item {
                    Text(task.getString("instruction"), color = MaterialTheme.colorScheme.onSurfaceVariant)
                    itemsOf(task.optJSONArray("decisions")).forEach { decision ->
                        OutlinedTextField(
                            decision.optString("answer"),
                            {
                                // Caps each answer at 500 characters, matching the counter shown
                                // beneath the field.
                                val answer = it.take(500)
                                // The task is copied through its JSON text, so the edit makes a
                                // new object for the state holder and leaves the earlier object
                                // untouched. The copy keeps state review, so the poll keeps it on
                                // screen.
                                selectedTask = JSONObject(task.toString()).apply {
                                    put("decisions", JSONArray((0 until optJSONArray("decisions")!!.length()).map { index ->
                                        val item = optJSONArray("decisions")!!.getJSONObject(index)
                                        // Only the decision with the matching id gets the new
                                        // text; the others keep their current answers.
                                        item.put("answer", if (item.getString("id") == decision.getString("id")) answer else item.optString("answer"))
                                    }))
                                }
                            },
                            Modifier.fillMaxWidth(),
                            label = { Text(decision.getString("question")) },
                            supportingText = { Text("${decision.optString("answer").length}/500") },
                            enabled = task.getString("state") == "review",
                        )
                    }
                    if (task.getString("state") == "review")
                        TextButton({
                            scope.launch {
                                // Sends every decision as an id and answer pair under "items",
                                // then shows the returned task and moves it to the top of the
                                // list.
                                try { val resumed = client.post("development/${task.getString("id")}/resume", JSONObject().put("items", JSONArray(itemsOf(task.optJSONArray("decisions")).map { JSONObject().put("id", it.getString("id")).put("answer", it.optString("answer")) }))); tasks = listOf(resumed) + tasks.filterNot { it.getString("id") == resumed.getString("id") }; selectedTask = resumed; error = "" }
                                catch (exception: CancellationException) { throw exception }
                                catch (exception: Exception) { error = exception.message.orEmpty() }
                            }
                        }) { Text(if (ru) "Ответы сохранены, продолжить" else "Answers saved, continue") }
                    else if (task.getString("state") == "failed")
                        // A failed task shows its error text, or an empty line when the task has
                        // none.
                        Text(task.optString("error"), color = MaterialTheme.colorScheme.error)
                }
            }
        }
    }
}
