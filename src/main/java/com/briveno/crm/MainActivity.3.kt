package com.briveno.crm

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.json.JSONObject

// Audio recording helpers of CrmScreen: they stop and start the microphone
// and schedule the automatic stop.

private fun crmScreenStopAudio(
    recording: MutableState<Boolean>,
    timer: MutableState<Job?>,
    microphone: Microphone,
    client: MutableState<CrmClient?>,
    language: MutableState<String>,
    prompt: MutableState<String>,
    scope: CoroutineScope,
    busy: MutableState<Boolean>,
    cache: OfflineCache,
    message: MutableState<String>,
    cacheState: MutableState<OfflineCache?>,
    context: Context,
    section: MutableState<String>,
    role: MutableState<String>,
    outbox: MutableState<CustomerOutbox?>,
    customerForm: MutableState<JSONObject>,
    drafts: MutableState<List<JSONObject>>,
    enhanced: MutableState<Boolean>,
    development: MutableState<Boolean>,
    rows: MutableState<List<JSONObject>>,
    approval: MutableState<JSONObject?>,
    answer: MutableState<String?>,
    ru: Boolean,
) {
    if (!crmScreenLambda7(recording)) return
    crmScreenLambda10(timer)?.cancel()
    crmScreenLambda8(recording, false)
    crmScreenAction(scope, busy, cache, message, cacheState, context, microphone, timer, recording, section, client, role, outbox, customerForm, drafts, enhanced, development, rows, approval, prompt, answer, ru) {
        // The file is taken from the microphone inside the action, after the timer is cancelled
        // and the recording flag is cleared.
        val file = microphone.finish()
        try {
            val text = checkNotNull(crmScreenLambda25(client)).speech(file, crmScreenLambda22(language)).getString("text")
            crmScreenLambda66(prompt, text)
        } finally {
            // The audio file is deleted even when transcription throws, including when no client
            // is set and checkNotNull fails.
            file.delete()
        }
    }
}

private fun crmScreenStartAudio(
    microphone: Microphone,
    scope: CoroutineScope,
    busy: MutableState<Boolean>,
    micActive: MutableState<Boolean>,
    timer: MutableState<Job?>,
    client: MutableState<CrmClient?>,
    language: MutableState<String>,
    prompt: MutableState<String>,
    cache: OfflineCache,
    message: MutableState<String>,
    cacheState: MutableState<OfflineCache?>,
    context: Context,
    section: MutableState<String>,
    role: MutableState<String>,
    outbox: MutableState<CustomerOutbox?>,
    customerForm: MutableState<JSONObject>,
    drafts: MutableState<List<JSONObject>>,
    enhanced: MutableState<Boolean>,
    development: MutableState<Boolean>,
    rows: MutableState<List<JSONObject>>,
    approval: MutableState<JSONObject?>,
    answer: MutableState<String?>,
    ru: Boolean,
) {
    if (crmScreenLambda34(busy)) return
    try {
        microphone.start()
        // The flag is set only after start returns; if start throws, it stays unchanged.
        crmScreenLambda8(micActive, true)
        // The delayed job is stored in timer so that a manual stop can cancel it before it fires.
        crmScreenLambda11(timer, scope.launch {
            // Stop the recording on its own after 25 seconds.
            delay(25_000L)
            // The timer passes micActive as the recording flag, so both stop paths share the same
            // state.
            crmScreenStopAudio(micActive, timer, microphone, client, language, prompt, scope, busy, cache, message, cacheState, context, section, role, outbox, customerForm, drafts, enhanced, development, rows, approval, answer, ru)
        })
    } catch (e: Exception) {
        // Any exception from start is shown as one localized message and is not rethrown.
        crmScreenLambda32(message, crmScreenLabel(ru, "Microphone unavailable", "Микрофон недоступен"))
    }
}
