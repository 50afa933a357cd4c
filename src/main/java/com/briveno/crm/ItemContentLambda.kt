/*
 * Renders one lazy-list row per job as an outlined button labelled with the job's "request" text.
 * Tapping it marks that job's id as selected and, in a coroutine, fetches the full job into the
 * current state. Results and failures go only into the shared MutableState holders passed in, so
 * the screen that owns them recomposes on each change.
 */
package com.briveno.crm

import android.content.Context
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.json.JSONObject

internal class ItemContentLambda(

    private val items: List<JSONObject>,
    private val scope: CoroutineScope,
    private val client: CrmClient,
    private val previous: Map<String, String>,
    private val context: Context,
    private val ru: Boolean,
    private val selected: MutableState<String?>,
    private val tasks: MutableState<List<JSONObject>>,
    private val initial: MutableState<Boolean>,
    private val current: MutableState<JSONObject?>,
    private val error: MutableState<String?>
) {
    @Composable
    operator fun invoke(
        itemScope: LazyItemScope,
        index: Int
    ) {
        // The index comes from the lazy list and must lie within items, or the lookup throws.
        val job = items[index]
        OutlinedButton(onClick = {

            selectJob(
                initial = initial,
                current = current,
                job = job,
                selected = selected,
                scope = scope,
                client = client,
                error = error
            )

        }) {
            // optString yields an empty label when "request" is absent.
            Text(text = job.optString("request"))
        }
    }

    private fun selectJob(
        initial: MutableState<Boolean>,
        current: MutableState<JSONObject?>,
        job: JSONObject,
        selected: MutableState<String?>,
        scope: CoroutineScope,
        client: CrmClient,
        error: MutableState<String?>
    ) {
        // The fetch runs asynchronously, so selected is set before the fetched job arrives. A
        // failed fetch only sets error and leaves current and initial as they were.
        scope.launch {
            try {
                current.value = client.job(job.getString("id"))
                initial.value = false
                error.value = null
            } catch (e: Exception) {
                error.value = e.message
            }
        }
        selected.value = job.getString("id")
    }
}
