package com.briveno.crm

import android.content.Context
import androidx.compose.runtime.MutableState
import java.io.IOException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import org.json.JSONObject

fun crmScreenApplyRows(rows: MutableState<List<JSONObject>>, data: JSONObject) {
    val array = data.optJSONArray("items")
    // A missing "items" array yields an empty list.
    crmScreenLambda63(rows, array?.let { (0 until it.length()).map { index -> it.getJSONObject(index) } } ?: emptyList())
}

// Switches to the given tab and reloads its rows; a lost session signs the user out,
// and a network error falls back to the offline snapshot of the tab.
private fun crmScreenRefresh(section: MutableState<String>, rows: MutableState<List<JSONObject>>, customerForm: MutableState<JSONObject?>,
    sessionVault: OfflineCache, client: MutableState<CrmClient?>, offline: MutableState<OfflineCache?>, context: Context, microphone: Microphone,
    timer: MutableState<Job?>, micActive: MutableState<Boolean>, role: MutableState<String>, customerOutbox: MutableState<CustomerOutbox?>, staffDrafts: MutableState<List<JSONObject>>, enhanced: MutableState<Boolean>, development: MutableState<Boolean>, approval: MutableState<JSONObject?>, query: MutableState<String>, answer: MutableState<String>, ru: Boolean, message: MutableState<String>,
    scope: CoroutineScope, refreshing: MutableState<Boolean>, tab: String
) {
    crmScreenLambda38(section, tab)
    // These tabs load no rows, and returning here leaves the rows and customer form untouched.
    if (tab in setOf("assistant", "development", "phone")) return
    // Cleared first so the previous tab's rows never show under the new tab.
    crmScreenLambda63(rows, emptyList())
    crmScreenLambda54(customerForm, null)
    crmScreenAction(
        scope, refreshing, sessionVault, message, offline, context, microphone, timer, micActive, section, client, role, customerOutbox,
        customerForm, staffDrafts, enhanced, development, rows, approval, query, answer, ru
    ) {
        val crm = checkNotNull(crmScreenLambda25(client))
        if (!crm.active()) {
            sessionVault.clear()
            crmScreenLambda28(offline)?.clear()
            crmScreenResetSession(context, microphone, timer, micActive, section, client, role, customerOutbox, customerForm, staffDrafts, enhanced, development, offline, rows, approval, query, answer)
            crmScreenLambda32(message, crmScreenLabel(ru, "Sign in again", "Войдите снова"))
            return@crmScreenAction
        }
        try {
            if (tab == "customers") {
                val outbox = crmScreenLambda47(customerOutbox)
                // Set before the fetch, so pending drafts appear even if it fails.
                crmScreenLambda51(staffDrafts, outbox?.pending() ?: emptyList())
            }
            val data = crm.get(tab)
            crmScreenApplyRows(rows, data)
            // A failed snapshot write is ignored, so it never discards rows already applied or
            // reports an error.
            runCatching { crmScreenLambda28(offline)?.save(tab, data) }
        } catch (error: ApiFailure) {
            // An ApiFailure is rethrown before the IOException clause can see it, so it never
            // falls back to the offline snapshot, even if it is also an IOException.
            throw error
        } catch (error: IOException) {
            // With no cache, or no snapshot for this tab, the original network error propagates.
            val cache = crmScreenLambda28(offline) ?: throw error
            val cached = cache.load(tab) ?: throw error
            crmScreenApplyRows(rows, cached)
            crmScreenLambda32(message, crmScreenLabel(ru, "Offline snapshot", "Сохранённые данные офлайн"))
        }
    }
}
