/*
 * Runs on the main dispatcher and hands one JSON event to ContinuousTalkSendEvent, together with
 * the Compose state holders it may update.
 */
package com.briveno.crm

import android.speech.tts.TextToSpeech
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

internal suspend fun ContinuousTalkSend(
    item: JSONObject,
    revision: Int,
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
    // withContext suspends the caller until the handler finishes on the main thread, so every
    // state write and TextToSpeech call happens there, and this returns only after that.
    withContext(Dispatchers.Main) {
        ContinuousTalkSendEvent(
            revision = revision,
            item = item,
            navigate = navigate,
            player = player,
            requestNo = requestNo,
            state = state,
            transcript = transcript,
            response = response,
            approval = approval,
            soundReady = soundReady,
            message = message,
        )
    }
}
