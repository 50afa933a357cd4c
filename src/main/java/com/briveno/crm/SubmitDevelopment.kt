/*
 * Creates a development entry, selects the id the server returns, clears the input and resyncs
 * tasks, writing any failure to the error state.
 */
package com.briveno.crm

import android.content.Context
import androidx.compose.runtime.MutableState
import org.json.JSONObject

suspend fun submitDevelopment(client: CrmClient, content: String, selected: MutableState<String>, text: MutableState<String>, previous: Map<String, String>, context: Context, ru: Boolean, tasks: MutableState<List<JSONObject>>, initial: MutableState<Boolean>, current: MutableState<JSONObject>, error: MutableState<String>) {
    try {
        val body = JSONObject().put("text", content)
        val response = client.post("development", body)
        selected.value = response.getString("id")
        // Cleared only once the post succeeds, so a failed post keeps the typed text.
        text.value = ""
        syncTasks(client, previous, context, ru, tasks, initial, selected, current)
    } catch (err: Exception) {
        error.value = err.message ?: ""
    }
}
