/*
 * Ends the session by asking the client to log out, then clears the session vault and the cached
 * offline data and resets every screen state. The cleanup sits in finally, so it runs even when
 * logout throws, and that error still reaches the caller afterwards.
 */
package com.briveno.crm

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Job
import org.json.JSONObject

suspend fun logoutAndReset(
    sessionVault: OfflineCache,
    client: MutableState<CrmClient?>,
    cacheState: MutableState<OfflineCache?>,
    context: Context,
    microphone: Microphone,
    timer: MutableState<Job?>,
    micActive: MutableState<Boolean>,
    section: MutableState<String>,
    role: MutableState<String>,
    outbox: MutableState<CustomerOutbox?>,
    customerForm: MutableState<JSONObject?>,
    drafts: MutableState<List<JSONObject>>,
    enhanced: MutableState<Boolean>,
    development: MutableState<Boolean>,
    rows: MutableState<List<JSONObject>>,
    approval: MutableState<JSONObject?>,
    prompt: MutableState<String>,
    answer: MutableState<String>,
) {
    try {
        // Skipped when no client is set.
        client.value?.logout()
    } finally {
        sessionVault.clear()
        cacheState.value?.clear()
        crmScreenResetSession(context, microphone, timer, micActive, section, client, role, outbox, customerForm, drafts, enhanced, development, cacheState, rows, approval, prompt, answer)
    }
}
