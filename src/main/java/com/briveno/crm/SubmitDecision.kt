/*
 * Posts a decision choice for one job, then resyncs the task state. A failure in either step is
 * written to the error state rather than thrown.
 */
package com.briveno.crm

import android.content.Context
import androidx.compose.runtime.MutableState
import org.json.JSONObject

suspend fun submitDecision(client: CrmClient, job: JSONObject, choice: String, previous: Map<String, String>, context: Context, ru: Boolean, tasks: MutableState<List<JSONObject>>, initial: MutableState<Boolean>, selected: MutableState<String>, current: MutableState<JSONObject>, error: MutableState<String>) {
    try {
        val path = "development/" + job.getString("id") + "/decision"
        val body = JSONObject().put("decision", choice)
        client.post(path, body)
    } catch (err: Exception) {
        error.value = err.message ?: ""
        // A failed post skips the resync, so the lists stay as they were.
        return
    }
    try {
        syncTasks(client, previous, context, ru, tasks, initial, selected, current)
    } catch (err: Exception) {
        error.value = err.message ?: ""
    }
}
