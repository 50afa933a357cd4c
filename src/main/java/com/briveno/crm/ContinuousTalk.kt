/*
 * Provides a voice conversation card. Microphone audio at 16 kHz goes through a detector, and each
 * finished utterance is packed as WAV and sent as a dialog turn. Typed messages go through the
 * same turn path. Events that stream back from a turn update the transcript, the status, a
 * markdown card, navigation and an approval prompt, and assistant replies are spoken with
 * TextToSpeech. All state lives in remembered Compose holders that are passed to top-level
 * helpers. A shared run counter is raised whenever speech stops, so callbacks from turns that have
 * been replaced are dropped.
 */
package com.briveno.crm

import android.Manifest
import android.content.pm.PackageManager
import android.media.AudioFormat
import android.media.AudioRecord
import android.media.MediaRecorder
import android.media.audiofx.AcousticEchoCanceler
import android.media.audiofx.NoiseSuppressor
import android.speech.tts.TextToSpeech
import androidx.activity.ComponentActivity
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.math.sqrt

// Wraps 16 kHz mono 16-bit PCM frames into a WAV container.
private fun pcmWav(frames: List<ShortArray>): ByteArray {
    // Payload size in bytes is two per sample. For example, 10 frames of 320 samples give 6400
    // data bytes and a 6444-byte buffer once the 44-byte header is added.
    val data = frames.sumOf { it.size } * 2
    val output = ByteBuffer.allocate(44 + data).order(ByteOrder.LITTLE_ENDIAN)
    // The header declares PCM format 1, one channel, 16000 Hz, a byte rate of 32000 (16000 samples
    // times 2 bytes), block align 2 and 16 bits. The RIFF size is 36 plus data because it excludes
    // the first 8 header bytes.
    output.put("RIFF".toByteArray()).putInt(36 + data).put("WAVEfmt ".toByteArray()).putInt(16)
        .putShort(1).putShort(1).putInt(16_000).putInt(32_000).putShort(2).putShort(16)
        .put("data".toByteArray()).putInt(data)
    // Samples are written little-endian in frame order, which matches the declared data size
    // exactly.
    frames.forEach { frame -> frame.forEach { sample -> output.putShort(sample) } }
    return output.array()
}

@Composable
fun ContinuousTalk(client: CrmClient, language: String, owner: Boolean, compact: Boolean, navigate: (String) -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val ru = language == "ru"
    // An AtomicBoolean rather than Compose state, because the capture loop on the IO dispatcher
    // reads it on every frame while the UI thread clears it.
    val enabled = remember { AtomicBoolean(false) }
    val active = remember { mutableStateOf(false) }
    val status = remember { mutableStateOf("idle") }
    val error = remember { mutableStateOf("") }
    val transcript = remember { mutableStateOf("") }
    val dialogId = remember { mutableStateOf<String?>(null) }
    val text = remember { mutableStateOf("") }
    val chatMode = remember { mutableStateOf("crm") }
    val confirmation = remember { mutableStateOf<JSONObject?>(null) }
    val card = remember { mutableStateOf("") }
    val activeRecord = remember { mutableStateOf<AudioRecord?>(null) }
    val job = remember { mutableStateOf<Job?>(null) }
    val speechJob = remember { mutableStateOf<Job?>(null) }
    // The turn counter shared by stopAssistantSpeech and sendContinuousTurn. A turn keeps the
    // value it started with and ignores its events once the counter moves on.
    val speechRun = remember { mutableIntStateOf(0) }
    val soundReady = remember { mutableStateOf(false) }
    // soundReady stays false until init succeeds. Every speak and stop call checks it.
    val tts = remember { TextToSpeech(context) { state -> soundReady.value = state == TextToSpeech.SUCCESS } }
    // When permission is granted, capture starts exactly as a direct Start press would. When it is
    // refused, only an error message is shown.
    val consentLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        if (granted) beginContinuousTalk(client, ru, enabled, scope, active, job, error, activeRecord, status, tts, soundReady, speechRun, speechJob, transcript, chatMode, language, dialogId, navigate, card, confirmation)
        else error.value = if (ru) "Нет разрешения на микрофон" else "Microphone permission denied"
    }
    // Runs once per composition lifetime. If the context is not a ComponentActivity, no lifecycle
    // observer is added, and only disposal stops the session.
    DisposableEffect(Unit) {
        val activity = context as? ComponentActivity
        val lifecycle = activity?.lifecycle
        // Going to the background stops recording and speech. It does not shut down the engine, so
        // a later Start can still speak.
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_STOP) stopContinuousTalk(enabled, active, status, tts, speechRun, speechJob, soundReady, activeRecord, job)
        }
        lifecycle?.addObserver(observer)
        onDispose {
            lifecycle?.removeObserver(observer)
            stopContinuousTalk(enabled, active, status, tts, speechRun, speechJob, soundReady, activeRecord, job)
            job.value?.cancel()
            // shutdown also runs for an engine whose init failed or has not answered yet, so its
            // service connection is released.
            tts.shutdown()
        }
    }
    Card(Modifier.fillMaxWidth()) {
        Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Text(if (ru) "Голосовой разговор" else "Voice conversation", style = MaterialTheme.typography.titleMedium)
            // Any status without a label, such as an unknown value set by a server "state" event,
            // is shown raw on the next line.
            val labels = if (ru) mapOf("idle" to "Микрофон выключен", "listening" to "Слушаю", "transcribing" to "Распознаю", "thinking" to "Думаю", "speaking" to "Говорю") else mapOf("idle" to "Microphone off", "listening" to "Listening", "transcribing" to "Transcribing", "thinking" to "Thinking", "speaking" to "Speaking")
            Text(labels[status.value] ?: status.value)
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                // Toggles the session. Start records at once when RECORD_AUDIO is already granted
                // and otherwise asks for it through the launcher.
                Button(onClick = {
                    if (active.value) stopContinuousTalk(enabled, active, status, tts, speechRun, speechJob, soundReady, activeRecord, job)
                    else when { context.checkSelfPermission(Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED -> beginContinuousTalk(client, ru, enabled, scope, active, job, error, activeRecord, status, tts, soundReady, speechRun, speechJob, transcript, chatMode, language, dialogId, navigate, card, confirmation)
                        else -> consentLauncher.launch(Manifest.permission.RECORD_AUDIO) }
                }) { Text(if (active.value) (if (ru) "Стоп" else "Stop") else (if (ru) "Начать" else "Start")) }
                // Only owners in the full layout see this chip. The mode is read when a turn is
                // sent, so switching it affects the next turn and not one already in progress.
                if (owner && !compact) FilterChip(chatMode.value == "development", { chatMode.value = if (chatMode.value == "development") "crm" else "development" }, label = { Text("Development") })
            }
            if (!compact) {
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                    OutlinedTextField(text.value, { text.value = it }, modifier = Modifier.weight(1f), label = { Text(if (ru) "Сообщение" else "Message") })
                    TextButton({
                        // Blank input is ignored. The trimmed text is sent with no audio, so that
                        // turn starts in "thinking" instead of "transcribing".
                        if (text.value.isNotBlank()) {
                            val value = text.value.trim()
                            text.value = ""
                            sendContinuousTurn(scope, tts, speechRun, speechJob, soundReady, transcript, status, error, chatMode, client, language, dialogId, navigate, card, confirmation, active, value, null)
                        }
                    }) { Text(if (ru) "Отпр." else "Send") }
                }
                Column(Modifier.heightIn(max = 140.dp).verticalScroll(rememberScrollState())) { if (transcript.value.isNotBlank()) Text(transcript.value); if (card.value.isNotBlank()) Text(card.value, style = MaterialTheme.typography.bodyMedium) }
                // Yes and No both send the pending approval's trace_id and approval_hash with the
                // chosen answer. Only a successful call clears the prompt. Any failure, including
                // missing fields, shows its message instead.
                confirmation.value?.let { confirmed -> Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) { listOf(true, false).forEach { confirm -> TextButton({ scope.launch { runCatching { client.confirm(confirmed.getLong("trace_id"), confirmed.getString("approval_hash"), confirm) }.onSuccess { confirmation.value = null }.onFailure { error.value = it.message ?: "" } } }) { Text(if (confirm) (if (ru) "Да" else "Yes") else (if (ru) "Нет" else "No")) } } } }
            }
            if (error.value.isNotBlank()) Text(error.value, color = MaterialTheme.colorScheme.error)
        }
    }
}

private fun stopContinuousTalk(enabled: AtomicBoolean, active: MutableState<Boolean>, status: MutableState<String>, tts: TextToSpeech, run: MutableIntState, speech: MutableState<Job?>, soundReady: MutableState<Boolean>, record: MutableState<AudioRecord?>, capture: MutableState<Job?>) {
    // The flag is cleared first, so the capture loop exits at its next check even if cancellation
    // is slow to arrive.
    enabled.set(false)
    active.value = false
    status.value = "idle"
    stopAssistantSpeech(tts, run, speech, soundReady)
    // The recorder may already be stopped or released by the capture coroutine's cleanup, so
    // failures here are swallowed.
    try { record.value?.stop() } catch (_: Throwable) {}
    capture.value?.cancel()
}

// Bumping the run number makes callbacks of an older turn ignore their results.
private fun stopAssistantSpeech(tts: TextToSpeech, run: MutableIntState, speech: MutableState<Job?>, soundReady: MutableState<Boolean>) {
    // sendContinuousTurn reads the counter right after this call, so each new turn runs with a
    // fresh value.
    run.intValue += 1
    speech.value?.cancel()
    // Stopping speech is skipped until the engine has reported a successful init.
    if (soundReady.value) {
        tts.stop()
    }
}

private fun beginContinuousTalk(client: CrmClient, ru: Boolean, enabled: AtomicBoolean, scope: CoroutineScope, active: MutableState<Boolean>, capture: MutableState<Job?>, error: MutableState<String>, activeRecord: MutableState<AudioRecord?>, status: MutableState<String>, tts: TextToSpeech, soundReady: MutableState<Boolean>, speechRun: MutableIntState, speechJob: MutableState<Job?>, transcript: MutableState<String>, chatMode: MutableState<String>, language: String, dialogId: MutableState<String?>, navigate: (String) -> Unit, card: MutableState<String>, confirmation: MutableState<JSONObject?>) {
    // Refuses a second start, including while a previous capture coroutine is still finishing its
    // cleanup.
    if (active.value || capture.value?.isActive == true) return
    if (!client.active()) { error.value = if (ru) "Войдите снова" else "Sign in again"; return }
    val minimum = AudioRecord.getMinBufferSize(16_000, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT)
    // getMinBufferSize reports errors as zero or negative values, so a value that is not positive
    // means this format is not supported.
    if (minimum <= 0) { error.value = if (ru) "Микрофон недоступен" else "Microphone unavailable"; return }
    // The buffer is at least 2560 bytes, which is 1280 samples or 80 ms at 16 kHz mono 16-bit.
    // Voice-communication input is used, and a constructor exception ends the start with its
    // message.
    val record = try { AudioRecord(MediaRecorder.AudioSource.VOICE_COMMUNICATION, 16_000, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, maxOf(minimum, 2_560)) } catch (exception: Exception) { error.value = exception.message ?: ""; return }
    // A recorder that failed to initialize is released at once, so its native resources are not
    // held.
    if (record.state != AudioRecord.STATE_INITIALIZED) { record.release(); error.value = "Microphone unavailable"; return }
    activeRecord.value = record
    active.value = true
    status.value = "listening"
    enabled.set(true)
    // The loop runs on IO because READ_BLOCKING reads block the thread.
    capture.value = scope.launch(Dispatchers.IO) {
        val detector = NativeVad()
        // Either audio effect may be unavailable. A null result or an exception both leave it
        // null, and capture continues without it.
        val echoCanceler = runCatching { AcousticEchoCanceler.create(record.audioSessionId)?.apply { setEnabled(true) } }.getOrNull()
        val noiseFilter = runCatching { NoiseSuppressor.create(record.audioSessionId)?.apply { setEnabled(true) } }.getOrNull()
        try {
            record.startRecording()
            while (isActive && enabled.get()) {
                // Each pass reads 320 samples, which is 20 ms at 16 kHz, into a fresh array so a
                // frame passed to feed is never overwritten by the next read.
                val chunk = ShortArray(320)
                val read = record.read(chunk, 0, chunk.size, AudioRecord.READ_BLOCKING)
                // A zero or error result ends capture. The finally block then cleans up and resets
                // the UI.
                if (read <= 0) break
                val frame = if (read == chunk.size) chunk else chunk.copyOf(read)
                // Energy is the RMS of the samples scaled to about -1..1. For example, a constant
                // sample of 16384 gives 0.5.
                val energy = sqrt(frame.sumOf { sample -> val value = sample / 32768.0; value * value } / frame.size)
                // Input heard while the assistant is talking is treated as possible echo.
                val ignoreInput = soundReady.value && tts.isSpeaking
                val event = detector.feed(frame, energy, ignoreInput)
                // Frames that produce no event skip the switch to the main thread.
                if (!event.first && event.second == null) continue
                withContext(Dispatchers.Main) {
                    // A true first flag is handled as the user interrupting. Current speech is cut
                    // and the transcript and error are cleared.
                    if (event.first) {
                        stopAssistantSpeech(tts, speechRun, speechJob, soundReady)
                        speechJob.value?.cancel()
                        status.value = "listening"
                        transcript.value = ""
                        error.value = ""
                    } else sendContinuousTurn(scope, tts, speechRun, speechJob, soundReady, transcript, status, error, chatMode, client, language, dialogId, navigate, card, confirmation, active, null, pcmWav(event.second ?: return@withContext))
                }
            }
        } catch (exception: Exception) {
            // Cancellation from stopping the session is passed on, so it is not reported as a
            // microphone error.
            if (exception is CancellationException) throw exception
            withContext(Dispatchers.Main) { error.value = "Microphone unavailable" }
        } finally {
            // Cleanup order is: stop the recorder, release the effects, then release the recorder
            // itself.
            try { record.stop() } catch (_: Throwable) {}
            echoCanceler?.release()
            noiseFilter?.release()
            record.release()
            // This step is NonCancellable because the coroutine is usually cancelled at this
            // point. The recorder reference is cleared only if it still points to this one. Status
            // is reset only from "listening", so the status of a turn in flight is kept.
            withContext(NonCancellable + Dispatchers.Main) { if (activeRecord.value === record) activeRecord.value = null; enabled.set(false); active.value = false; if (status.value == "listening") status.value = "idle" }
        }
    }
}

private fun sendContinuousTurn(scope: CoroutineScope, tts: TextToSpeech, speechRun: MutableIntState, speechJob: MutableState<Job?>, soundReady: MutableState<Boolean>, transcript: MutableState<String>, status: MutableState<String>, error: MutableState<String>, chatMode: MutableState<String>, client: CrmClient, language: String, dialogId: MutableState<String?>, navigate: (String) -> Unit, card: MutableState<String>, confirmation: MutableState<JSONObject?>, active: MutableState<Boolean>, text: String?, audio: ByteArray?) {
    // Raising the counter here makes the events of any previous turn stale before this turn reads
    // its own value.
    stopAssistantSpeech(tts, speechRun, speechJob, soundReady)
    val run = speechRun.intValue
    transcript.value = text ?: ""
    status.value = if (audio == null) "thinking" else "transcribing"
    error.value = ""
    // The mode is captured now, so toggling the chip during the request does not change this turn.
    val selectedMode = chatMode.value
    speechJob.value = scope.launch {
        val completionStatus = "listening"
        try {
            // A dialog is created on the first turn and its id is reused for later turns.
            val activeDialogId = dialogId.value ?: client.dialog().also { dialogId.value = it }
            client.dialogTurn(activeDialogId, text, audio, language, selectedMode) { event ->
                if (run != speechRun.intValue) return@dialogTurn
                when (event.optString("type")) {
                    "transcript" -> transcript.value = event.optString("message")
                    "state" -> status.value = event.optString("state")
                    "thinking" -> { card.value = ""; confirmation.value = null; status.value = "thinking" }
                    "navigate" -> navigate(event.optString("route"))
                    "canvas" -> card.value = event.optString("markdown")
                    "approval" -> confirmation.value = event
                    "assistant" -> {
                        card.value = event.optString("message")
                        status.value = "speaking"
                        if (soundReady.value) {
                            // The utterance id combines the run number with the current time, so
                            // each spoken reply gets its own id.
                            val utterance = "crm-dialog-$run-${System.nanoTime()}"
                            // QUEUE_FLUSH replaces anything still being spoken. If speak fails or
                            // does not return SUCCESS, the status goes back to "listening" instead
                            // of staying at "speaking".
                            val speechResult = runCatching { tts.speak(event.optString("message"), TextToSpeech.QUEUE_FLUSH, null, utterance) }
                            if (speechResult.getOrNull() != TextToSpeech.SUCCESS) status.value = completionStatus
                        } else status.value = completionStatus
                    }
                    "error" -> error.value = event.optString("message")
                }
            }
            // Keeps this job alive while the reply plays, polling every 200 ms. A newer turn or a
            // stop cancels the job, which ends the delay.
            if (run == speechRun.intValue && soundReady.value) while (tts.isSpeaking) delay(200)
        } catch (exception: CancellationException) {
            throw exception
        } catch (exception: Exception) {
            // Errors are shown only while this turn is still the current one.
            if (run == speechRun.intValue) error.value = exception.message ?: ""
        } finally {
            // After the turn, the status becomes "listening" if the microphone session is on and
            // "idle" otherwise. For example, a typed message with the microphone off ends at
            // "idle".
            if (run == speechRun.intValue) status.value = if (active.value) completionStatus else "idle"
        }
    }
}
