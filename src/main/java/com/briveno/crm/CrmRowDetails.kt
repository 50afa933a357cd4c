/*
 * Renders one CRM list row as a padded column with a title, message text in message sections, an
 * optional Accept button and a dot-joined line of details. Accept launches a coroutine on the
 * given scope that calls acceptJob on the current client and then passes the row and all shared
 * screen state to rowAction. Meanwhile the shared busy flag blocks repeat taps.
 */
package com.briveno.crm

import android.content.Context
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import org.json.JSONObject

@Composable
fun ColumnScope.CrmRowDetails(
    row: JSONObject,
    scope: CoroutineScope,
    sessionVault: OfflineCache,
    context: Context,
    microphone: Microphone,
    ru: Boolean,
    section: MutableState<String>,
    role: MutableState<String>,
    busy: MutableState<Boolean>,
    client: MutableState<CrmClient?>,
    rows: MutableState<List<JSONObject>>,
    message: MutableState<String>,
    cacheState: MutableState<OfflineCache?>,
    timer: MutableState<Job?>,
    micActive: MutableState<Boolean>,
    outbox: MutableState<CustomerOutbox?>,
    customerForm: MutableState<JSONObject?>,
    drafts: MutableState<List<JSONObject>>,
    enhanced: MutableState<Boolean>,
    development: MutableState<Boolean>,
    approval: MutableState<JSONObject?>,
    prompt: MutableState<String>,
    answer: MutableState<String>,
) {
    Column(modifier = Modifier.padding(12.dp)) {
        // Title: the first non-blank identifying field of the row
        Text(listOf("summary", "name", "title", "customer_name", "direction", "id").map { row.optString(it) }.firstOrNull { it.isNotBlank() }.orEmpty())
        // Any section whose name ends in "messages" shows the row's text, and a missing key yields
        // an empty Text.
        if (section.value.endsWith("messages")) Text(row.optString("text"))
        // Shown only to technicians in market/jobs; optBoolean returns false when "mine" is
        // absent, so rows without that key still get the button.
        if (section.value == "market/jobs" && role.value == "technician" && !row.optBoolean("mine")) {
            TextButton(
                onClick = {
                    scope.launch {
                        // Set before the network call so the button's enabled check turns off
                        // during the request; finally clears it on success and failure alike.
                        busy.value = true
                        try {
                            // With no client the safe call skips acceptJob, yet rowAction below
                            // still runs.
                            client.value?.acceptJob(row.optString("id"), role.value)
                            // Reached only when acceptJob returned without throwing.
                            rowAction(
                                row,
                                client,
                                section,
                                rows,
                                scope,
                                busy,
                                sessionVault,
                                message,
                                cacheState,
                                context,
                                microphone,
                                timer,
                                micActive,
                                role,
                                outbox,
                                customerForm,
                                drafts,
                                enhanced,
                                development,
                                approval,
                                prompt,
                                answer,
                                ru,
                            )
                        } catch (error: Throwable) {
                            // Errors from acceptJob or rowAction become the shown message, and a
                            // null error message yields an empty string.
                            message.value = error.message.orEmpty()
                        } finally {
                            busy.value = false
                        }
                    }
                },
                enabled = !busy.value,
            ) {
                ActionButtonContent(ru)
            }
        }
        // For example, category "Repair", status "open" and the rest blank gives "Repair · open".
        val details = listOf("category", "area", "status", "disposition", "starts_at", "started_at")
            .map { row.optString(it) }
            .filter { it.isNotBlank() }
            .joinToString(" · ")
        if (details.isNotBlank()) Text(details, style = MaterialTheme.typography.bodySmall)
    }
}

/**
 * Button label for the Accept action, passing both texts and the ru flag to crmScreenLabel.
 */
@Composable
fun RowScope.ActionButtonContent(ru: Boolean) {
    Text(crmScreenLabel(ru, "Accept", "Принять"))
}
