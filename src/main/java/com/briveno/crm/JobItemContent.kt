/*
 * Renders the detail of one job: its request as a title, one line per event, the plan, files and
 * tests lists, any error, and a preview schema's fields. A job in the review state also gets
 * approve and reject buttons. Each button launches a coroutine that acts on the job through the
 * client and toasts each file it downloads. It then pushes the stage change, closes or resets the
 * linked task depending on the outcome, and refreshes the task list. All outcomes and failures are
 * written back into shared MutableState holders.
 */
package com.briveno.crm

import android.content.Context
import android.widget.Toast
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.json.JSONObject

internal class JobItemContent(
    private val job: JSONObject, private val scope: CoroutineScope, private val client: CrmClient, private val previous: Map<String, String>, private val context: Context, private val ru: Boolean, private val tasks: MutableState<List<JSONObject>>, private val initial: MutableState<Boolean>, private val selected: MutableState<String?>, private val current: MutableState<JSONObject?>, private val error: MutableState<String?>
    ) {
    @Composable
    operator fun invoke(
        itemScope: LazyItemScope
    ) {
        // A missing result falls back to an empty object, so the optional lookups below render
        // nothing instead of throwing.
        val result = job.optJSONObject("result") ?: JSONObject()
        Text(
            text = job.getString("request"),
            style = MaterialTheme.typography.titleMedium
        )
        // Each event renders as "phase · note", and a missing field becomes empty text.
        itemsOf(job.optJSONArray("events")).forEach { event ->
            Text(
                text = event.optString("phase") + " · " + event.optString(
                    "note"
                )
            )
        }
        // The lists appear in this fixed order. A missing or non-array key is skipped, and each
        // entry gets its own line.
        listOf("plan", "files", "tests").forEach { key ->
            result.optJSONArray(key)?.let { array ->
                for (index in 0 until array.length()) {
                    Text(text = array.getString(index))
                }
            }
        }
        // A blank or missing error renders no line at all.
        result.optString("error").ifBlank { null }?.let { Text(text = it) }
        // The schema block appears only when both preview and its schema are JSON objects.
        result.optJSONObject("preview")?.optJSONObject("schema")?.let { schema ->
            Text(text = schema.optString("name"))
            itemsOf(schema.optJSONArray("fields")).forEach { field ->
                Text(text = field.optString("label") + " · " + field.optString("type"))
            }
        }
        // Jobs waiting for review get approve / reject actions.
        if (job.optString("state") == "review") {
            Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                listOf("approve", "reject").forEach { action ->
                    TextButton(
                        onClick = {
                            launchAction(
                                scope,
                                client,
                                job,
                                action,
                                previous,
                                context,
                                ru,
                                tasks,
                                initial,
                                selected,
                                current,
                                error
                            )
                        }
                    ) {
                        // With ru set, the labels are localized; otherwise the raw action name is
                        // shown.
                        Text(text = if (ru) if (action == "approve") "Согласовать" else "Отклонить" else action)
                    }
                }
            }
        }
    }
    private fun launchAction(
        scope: CoroutineScope,
        client: CrmClient,
        job: JSONObject,
        action: String,
        previous: Map<String, String>,
        context: Context,
        ru: Boolean,
        tasks: MutableState<List<JSONObject>>,
        initial: MutableState<Boolean>,
        selected: MutableState<String?>,
        current: MutableState<JSONObject?>,
        error: MutableState<String?>
    ) = scope.launch {
        try {
            // The stage is captured before the action so that push can compare it with the updated
            // job.
            val before = client.taskStage(job)
            val updated = client.actJob(job.getString("id"), action)
            // Every file returned for the updated job gets its own short toast naming it.
            client.flushDownloads(updated, previous).forEach { file ->
                Toast.makeText(
                    context, if (ru) "Готово: ${file.name}" else "Ready: ${file.name}", Toast.LENGTH_SHORT
                ).show()
            }
            client.push(before, updated, ru)
            // Only an approve that leaves the job in the applied state closes the linked task. A
            // missing task id becomes empty and skips the close.
            if (action == "approve" && updated.optString("state") == "applied") {
                val taskId = updated.optJSONObject("task")?.getString("id") ?: ""
                if (taskId.isNotEmpty()) {
                    client.flushDownloads(client.closeTask(taskId), previous)
                }
            }
            // For a reject, the task's downloads are flushed only when resetTaskToNew returns a
            // non-null result.
            if (action == "reject") {
                client.resetTaskToNew(job)?.let { reset ->
                    client.flushDownloads(reset, previous)
                }
            }
            // The task list is rebuilt from the client after the action, and the selection is
            // cleared.
            tasks.value = client.tasks().values.toList()
            selected.value = null
            // The shown job is reloaded only when its task id equals the acted job's task id. If
            // both lack a task, null equals null, so it reloads as well.
            if (job.optJSONObject("task")?.getString("id") == current.value?.optJSONObject(
                    "task"
                )?.getString("id")
            ) {
                current.value = reload(client)
            }
            initial.value = false
            error.value = null
        } catch (exception: Exception) {
            // A failure at any step stops the steps after it: earlier client calls stay done, and
            // only error is set.
            error.value = exception.message
        }
    }

    /** The shown job, fetched again. */
    private suspend fun reload(client: CrmClient): JSONObject? = current.value?.let { client.job(it.getString("id")) }
}
