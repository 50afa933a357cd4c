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

/**
 * Draws one button per job; tapping it selects the job and loads its details.
 */
internal class ItemContentLambda(

    private val items: List<JSONObject>,
    private val scopeInlined: CoroutineScope,
    private val clientInlined: CrmClient,
    private val previousInlined: Map<String, String>,
    private val contextInlined: Context,
    private val ruInlined: Boolean,
    private val selectedDelegateInlined: MutableState<String?>,
    private val tasksDelegateInlined: MutableState<List<JSONObject>>,
    private val initialDelegateInlined: MutableState<Boolean>,
    private val currentDelegateInlined: MutableState<JSONObject?>,
    private val errorDelegateInlined: MutableState<String?>
) {
    @Composable
    operator fun invoke(
        itemScope: LazyItemScope,
        index: Int
    ) {
        // The index must lie within the list's bounds.
        val job = items[index]
        var localScope: CoroutineScope = scopeInlined
        var localSelected = selectedDelegateInlined
        var client = clientInlined
        var initial = initialDelegateInlined
        var current = currentDelegateInlined
        var error = errorDelegateInlined
        OutlinedButton(onClick = {

            localOnClick(
                initial = initial,
                current = current,
                job = job,
                selected = localSelected,
                localScope = localScope,
                clientInlined = client,
                error = error
            )

        }) {
            // A missing request gives an empty label.
            Text(text = job.optString("request"))
        }
    }

    private fun localOnClick(
        initial: MutableState<Boolean>,
        current: MutableState<JSONObject?>,
        job: JSONObject,
        selected: MutableState<String?>,
        localScope: CoroutineScope,
        clientInlined: CrmClient,
        error: MutableState<String?>
    ) {
        // The job is fetched again by id, not taken from the list entry.
        localScope.launch {
            try {
                current.value = clientInlined.job(job.getString("id"))
                initial.value = false
                error.value = null
            } catch (e: Exception) {
                // On failure, current keeps its earlier value.
                error.value = e.message
            }
        }
        // Runs at once, before the fetch ends, so selection can point at a job whose details have
        // not loaded.
        selected.value = job.getString("id")
    }
}
