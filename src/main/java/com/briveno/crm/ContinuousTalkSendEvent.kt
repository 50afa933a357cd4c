/*
 * Applies one streamed dialog event to the UI after checking that its revision still matches
 * requestNo, then updates status, transcript, reply, approval or error, navigates, or queues
 * speech.
 */
package com.briveno.crm

import android.speech.tts.TextToSpeech
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import org.json.JSONObject
import java.util.Locale

internal fun ContinuousTalkSendEvent(
    revision: Int,
    item: JSONObject,
    navigate: (String) -> Unit,
    player: TextToSpeech,
    requestNo: MutableIntState,
    state: MutableState<String>,
    transcript: MutableState<String>,
    response: MutableState<String>,
    approval: MutableState<JSONObject?>,
    soundReady: MutableState<Boolean>,
    message: MutableState<String>,
) {
    // Events belonging to an older request are ignored.
    if (revision != requestNo.intValue) return
    // A missing event name gives an empty string, which matches no branch, so the event is
    // ignored.
    when (item.optString("event")) {
        "state" -> state.value = item.optString("state")
        "transcript" -> transcript.value = item.optString("text")
        "result" -> {
            val result = item.getJSONObject("result")
            response.value = result.getString("text")
            // A result that needs confirmation is kept whole in approval, and any other result
            // clears approval to null.
            approval.value = result.takeIf { it.optString("state") == "confirmation_required" }
            // Navigation runs only when nothing awaits confirmation and the route is not blank.
            if (approval.value == null) result.optString("navigation")
                .takeIf { it.isNotBlank() }
                ?.let(navigate)
        }
        "speak" -> if (soundReady.value) {
            state.value = "speaking"
            player.language = if (item.optString("language") == "ru") Locale.forLanguageTag("ru-RU") else Locale.US
            // QUEUE_ADD plays after any queued speech, and the utterance id carries the revision,
            // for example dialog-3.
            player.speak(item.getString("text"), TextToSpeech.QUEUE_ADD, null, "dialog-$revision")
        }
        "error" -> message.value = item.optString("code", "Request failed")
    }
}
