/*
 * Click callback for one task row: it marks the task selected, then resyncs in the background
 * through refreshTasks, which reports failures via the error state.
 */
package com.briveno.crm

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.json.JSONObject

class TaskClickHandler(private val task: JSONObject, private val scope: CoroutineScope, private val selected: MutableState<String>, private val client: CrmClient, private val previous: Map<String, String>, private val context: Context, private val ru: Boolean, private val tasks: MutableState<List<JSONObject>>, private val initial: MutableState<Boolean>, private val current: MutableState<JSONObject>, private val error: MutableState<String>) : () -> Unit {
    override fun invoke() {
        // Set before the coroutine starts, so the selection holds even if the sync later fails.
        selected.value = task.getString("id")
        scope.launch {
            refreshTasks(client, previous, context, ru, tasks, initial, selected, current, error)
        }
    }
}
