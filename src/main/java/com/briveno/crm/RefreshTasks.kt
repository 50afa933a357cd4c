package com.briveno.crm

import android.content.Context
import androidx.compose.runtime.MutableState
import org.json.JSONObject
import java.util.concurrent.CancellationException

/**
 * Wraps syncTasks so failures go into the error state instead of being thrown to the caller;
 * cancellation is rethrown.
 */
suspend fun refreshTasks(client: CrmClient, previous: Map<String, String>, context: Context, ru: Boolean, tasks: MutableState<List<JSONObject>>, initial: MutableState<Boolean>, selected: MutableState<String>, current: MutableState<JSONObject>, error: MutableState<String>) {
    try {
        syncTasks(client, previous, context, ru, tasks, initial, selected, current)
    } catch (cancelled: CancellationException) {
        throw cancelled
    } catch (err: Exception) {
        error.value = err.message ?: ""
    }
}
