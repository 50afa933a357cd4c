package com.briveno.crm

import android.content.Context
import android.content.Intent
import androidx.compose.runtime.MutableState
import com.briveno.sip.SipService
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import org.json.JSONObject

fun crmScreenLambda2(state: MutableState<Boolean>): Boolean = state.value
private fun crmScreenLambda3(state: MutableState<Boolean>, value: Boolean) { state.value = value }
fun crmScreenLambda7(state: MutableState<Boolean>): Boolean = state.value
private fun crmScreenLambda8(state: MutableState<Boolean>, value: Boolean) { state.value = value }
fun crmScreenLambda10(state: MutableState<Job?>): Job? = state.value
fun crmScreenLambda13(state: MutableState<String>): String = state.value
fun crmScreenLambda16(state: MutableState<String>): String = state.value
fun crmScreenLambda19(state: MutableState<String>): String = state.value
fun crmScreenLambda22(state: MutableState<String>): String = state.value
fun crmScreenLambda25(state: MutableState<CrmClient?>): CrmClient? = state.value
fun crmScreenLambda28(state: MutableState<OfflineCache?>): OfflineCache? = state.value
private fun crmScreenLambda31(state: MutableState<String>): String = state.value
fun crmScreenLambda34(state: MutableState<Boolean>): Boolean = state.value
private fun crmScreenLambda35(state: MutableState<Boolean>, value: Boolean) { state.value = value }
fun crmScreenLambda37(state: MutableState<String>): String = state.value
fun crmScreenLambda40(state: MutableState<String>): String = state.value
private fun crmScreenLambda44(state: MutableState<Boolean>): Boolean = state.value
private fun crmScreenLambda45(state: MutableState<Boolean>, value: Boolean) { state.value = value }
fun crmScreenLambda47(state: MutableState<CustomerOutbox?>): CustomerOutbox? = state.value
private fun crmScreenLambda50(state: MutableState<List<JSONObject>>): List<JSONObject> = state.value
private fun crmScreenLambda53(state: MutableState<JSONObject?>): JSONObject? = state.value
private fun crmScreenLambda56(state: MutableState<Boolean>): Boolean = state.value
private fun crmScreenLambda57(state: MutableState<Boolean>, value: Boolean) { state.value = value }
private fun crmScreenLambda59(state: MutableState<Boolean>): Boolean = state.value
private fun crmScreenLambda60(state: MutableState<Boolean>, value: Boolean) { state.value = value }
private fun crmScreenLambda62(state: MutableState<List<JSONObject>>): List<JSONObject> = state.value
fun crmScreenLambda65(state: MutableState<String>): String = state.value
fun crmScreenLambda68(state: MutableState<String>): String = state.value
private fun crmScreenLambda71(state: MutableState<JSONObject?>): JSONObject? = state.value
fun crmScreenResetSession(
    context: Context,
    microphone: Microphone,
    voiceJob: MutableState<Job?>,
    recording: MutableState<Boolean>,
    section: MutableState<String>,
    client: MutableState<CrmClient?>,
    activeRole: MutableState<String>,
    outbox: MutableState<CustomerOutbox?>,
    form: MutableState<JSONObject?>,
    drafts: MutableState<List<JSONObject>>,
    enhanced: MutableState<Boolean>,
    development: MutableState<Boolean>,
    offline: MutableState<OfflineCache?>,
    offlineRecords: MutableState<List<JSONObject>>,
    approval: MutableState<JSONObject?>,
    customerReply: MutableState<String>,
    plainQuery: MutableState<String>,
) {
    // Calling and recording are stopped before any state is cleared. The voice job is cancelled
    // before the recording flag goes false.
    context.stopService(Intent(context, SipService::class.java))
    microphone.abort()
    crmScreenLambda10(voiceJob)?.cancel()
    crmScreenLambda8(recording, false)
    // The session returns to the assistant section with no client, role, outbox, drafts or offline
    // data. The account, company, busy flag and message are left as they are.
    crmScreenLambda38(section, "assistant")
    crmScreenLambda26(client, null)
    crmScreenLambda41(activeRole, "")
    crmScreenLambda48(outbox, null)
    crmScreenLambda54(form, null)
    crmScreenLambda51(drafts, emptyList())
    crmScreenLambda57(enhanced, false)
    crmScreenLambda60(development, false)
    crmScreenLambda29(offline, null)
    crmScreenLambda63(offlineRecords, emptyList())
    crmScreenLambda72(approval, null)
    crmScreenLambda66(customerReply, "")
    crmScreenLambda69(plainQuery, "")
}
fun crmScreenAction(
    scope: CoroutineScope,
    busy: MutableState<Boolean>,
    session: OfflineCache,
    message: MutableState<String>,
    offline: MutableState<OfflineCache?>,
    context: Context,
    microphone: Microphone,
    voiceJob: MutableState<Job?>,
    recording: MutableState<Boolean>,
    section: MutableState<String>,
    client: MutableState<CrmClient?>,
    activeRole: MutableState<String>,
    outbox: MutableState<CustomerOutbox?>,
    form: MutableState<JSONObject?>,
    drafts: MutableState<List<JSONObject>>,
    enhanced: MutableState<Boolean>,
    development: MutableState<Boolean>,
    offlineRecords: MutableState<List<JSONObject>>,
    approval: MutableState<JSONObject?>,
    customerReply: MutableState<String>,
    plainQuery: MutableState<String>,
    ru: Boolean,
    block: suspend () -> Unit,
) {
    // A call made while another action is still running is dropped, not queued.
    if (crmScreenLambda34(busy)) {
        return
    }
    scope.launch {
        // The flag is raised inside the coroutine and lowered in the finally block below.
        crmScreenLambda35(busy, true)
        // Any message left from the previous action is cleared before the block runs.
        crmScreenLambda32(message, "")
        try {
            block()
        } catch (error: ApiFailure) {
            // On 401, clear the stored session and the cache, then reset the screen.
            if (error.status == 401) {
                // The stored session and the cached rows are cleared before the reset, because the
                // reset sets the offline state to null and the cache could no longer be reached
                // through it.
                session.clear()
                crmScreenLambda28(offline)?.clear()
                crmScreenResetSession(
                    context,
                    microphone,
                    voiceJob,
                    recording,
                    section,
                    client,
                    activeRole,
                    outbox,
                    form,
                    drafts,
                    enhanced,
                    development,
                    offline,
                    offlineRecords,
                    approval,
                    customerReply,
                    plainQuery,
                )
            }
            // A 401 also ends here, so the user sees the generic failure message on the reset
            // screen.
            crmScreenLambda32(message, crmScreenLabel(ru, "Service temporarily unavailable. Please try again", "Сервис временно недоступен. Попробуйте ещё раз"))
        } catch (_: Exception) {
            crmScreenLambda32(message, crmScreenLabel(ru, "Service temporarily unavailable. Please try again", "Сервис временно недоступен. Попробуйте ещё раз"))
        } finally {
            // Runs on success, failure or cancellation, so the busy flag is always released.
            crmScreenLambda35(busy, false)
        }
    }
}
fun crmScreenAttach(
    context: Context,
    account: MutableState<String>,
    activeRole: MutableState<String>,
    enhanced: MutableState<Boolean>,
    development: MutableState<Boolean>,
    company: MutableState<String>,
    offline: MutableState<OfflineCache?>,
    outbox: MutableState<CustomerOutbox?>,
    section: MutableState<String>,
    client: MutableState<CrmClient?>,
    crm: CrmClient,
    profile: JSONObject,
) {
    // getString throws if "username" or "role" is missing. Missing voice or development flags read
    // as false.
    crmScreenLambda17(account, profile.getString("username"))
    crmScreenLambda41(activeRole, profile.getString("role"))
    crmScreenLambda57(enhanced, profile.optBoolean("continuous_voice"))
    crmScreenLambda60(development, profile.optBoolean("development_enabled"))
    // Cache keys are scoped per company, role and user.
    val namespace = "${crmScreenLambda13(company)}|${crmScreenLambda40(activeRole)}|${crmScreenLambda16(account)}"
    // The "rows|" and "outbox|" prefixes keep two separate stores under one namespace.
    crmScreenLambda29(offline, OfflineCache(context, "rows|$namespace"))
    // Only these three roles get an outbox. For every other role it stays null and no draft sync
    // is scheduled.
    crmScreenLambda48(outbox, if (crmScreenLambda40(activeRole) in setOf("owner", "technician", "dispatcher")) {
        CustomerOutbox(OfflineCache(context, "outbox|$namespace", true))
    } else null)
    crmScreenLambda38(section, if (crmScreenLambda40(activeRole) == "exchange_technician") "jobs" else "assistant")
    // The client is set only after the role, cache, outbox and section are in place.
    crmScreenLambda26(client, crm)
    if (crmScreenLambda47(outbox) != null) {
        DraftSyncJob.schedule(context)
    }
}
