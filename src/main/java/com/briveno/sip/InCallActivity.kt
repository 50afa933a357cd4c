package com.briveno.sip

import android.Manifest
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.os.SystemClock
import android.telecom.CallAudioState
import androidx.activity.ComponentActivity
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.delay
import org.linphone.core.Call
import java.util.Locale

/**
 * Call screen: draws the current [SipService] session for the call id of its intent and
 * forwards taps to the service.
 */
class InCallActivity : ComponentActivity() {
    /**
     * Call id whose answer-with-video intent is still pending. It is held as Compose state so the
     * effect in Screen picks it up. Empty means nothing is pending.
     */
    private var videoAnswerFor: String by mutableStateOf("")
    private var callId: String by mutableStateOf("")
    private var revision: Int by mutableIntStateOf(0)

    // UI listener: registered only while this activity is visible (onStart/onStop); ticks
    // trigger recomposition by bumping a revision the body reads.
    private val observer = Runnable { revision++ }

    /**
     * This runs after onResume, so callId has already been set by configure. Clearing the action
     * keeps a later resume of the same intent from answering a second time.
     */
    override fun onPostResume() {
        super.onPostResume()
        // Notification actions arrive as the intent action and are handled once.
        if (intent.action == ANSWER) {
            intent.action = null
            SipService.current?.command(callId, "answer")
        } else if (intent.action == ANSWER_VIDEO) {
            intent.action = null
            videoAnswerFor = callId
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Hardware volume keys change the call volume, not the media one.
        volumeControlStream = android.media.AudioManager.STREAM_VOICE_CALL
        // This must run before setContent so the first composition already sees the right callId.
        configure(intent)
        setContent {
            MaterialTheme(colorScheme = darkColorScheme(primary = mint, background = navy, surface = slate)) {
                Screen()
            }
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Replacing the intent lets onPostResume see the new action rather than the old one.
        setIntent(intent)
        configure(intent)
    }

    private fun configure(intent: Intent) {
        callId = intent.getStringExtra("com.briveno.sip.CALL_ID").orEmpty()
        val activity = SipService.current
        // This is true only when the service's current session is this call and is incoming.
        // Otherwise the lock-screen flags are switched off on O_MR1 and later. Older releases only
        // ever add the window flags and never clear them.
        val incoming = activity?.session()?.let { it.id == callId && it.incoming } == true
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O_MR1) {
            setShowWhenLocked(incoming)
            setTurnScreenOn(incoming)
        } else if (incoming) {
            @Suppress("DEPRECATION") window.addFlags(android.view.WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED or android.view.WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON)
        }
    }

    override fun onStart() {
        super.onStart()
        // Bumping the revision re-reads the session, because changes made while stopped produced
        // no ticks here.
        SipService.observer = observer
        revision++
    }

    override fun onResume() {
        super.onResume()
        SipService.current?.visibleVideo(callId, true)
    }

    override fun onStop() {
        SipService.current?.visibleVideo(callId, false)
        // The identity check keeps a newer instance's observer registered if it replaced this one.
        if (SipService.observer === observer) SipService.observer = null
        super.onStop()
    }

    @Composable
    fun Screen() {
        // Russian is the default when the preference has never been written.
        val ru = getSharedPreferences("field-ui", MODE_PRIVATE).getBoolean("ru", true)
        fun s(en: String, russian: String) = if (ru) russian else en

        val service = SipService.current
        // Keyed on revision, so every observer tick re-reads the session. The result is null once
        // the service's session is a different call.
        val session = remember(revision, callId) { service?.session()?.takeIf { it.id == callId } }
        if (service == null || session == null) {
            // No session for this call any more: close quietly.
            LaunchedEffect(callId) { finish() }
            return
        }

        // One-second tick for the duration readout.
        val tick = remember { mutableLongStateOf(SystemClock.elapsedRealtime()) }
        // This loop is cancelled when Screen leaves composition or callId changes.
        LaunchedEffect(callId) {
            while (true) {
                tick.longValue = SystemClock.elapsedRealtime()
                delay(1000)
            }
        }
        var showKeypad by rememberSaveable { mutableStateOf(false) }
        var showRoutes by remember { mutableStateOf(false) }
        var showTransfer by remember { mutableStateOf(false) }
        var digits by rememberSaveable { mutableStateOf("") }
        var fault by remember { mutableStateOf("") }

        // An incoming call stops counting as ringing once answering is set, even while the state
        // is still IncomingReceived.
        val ringing = session.incoming && !session.answering && session.state == Call.State.IncomingReceived
        val held = session.state == Call.State.Paused
        // A connectedAt of zero means the call never connected.
        val connected = session.connectedAt > 0
        val active = session.state == Call.State.Connected || session.state == Call.State.StreamsRunning
        // For example, connectedAt 10_000 and tick 75_500 give 65 s. The coercion covers a tick
        // read before connectedAt was set.
        val duration = if (connected) (tick.longValue - session.connectedAt).coerceAtLeast(0L) / 1000 else 0L
        val state = when {
            ringing -> s("Incoming call", "Входящий звонок")
            held -> s("On hold", "На удержании")
            session.state == Call.State.PausedByRemote -> s("Held by the other party", "Собеседник удерживает звонок")
            connected -> s("Connected", "Разговор")
            session.incoming -> s("Answering…", "Соединяем…")
            session.state == Call.State.OutgoingRinging -> s("Ringing…", "Идут гудки…")
            else -> s("Calling…", "Набор номера…")
        }

        val videoActive = service.videoActive(session)
        // Video counts as not shown while either side holds the call.
        val videoShown = connected && videoActive && !held && session.state != Call.State.PausedByRemote
        // Keep the display on while video is shown.
        DisposableEffect(callId, videoShown) {
            if (videoShown) window.addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
            onDispose { if (videoShown) window.clearFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) }
        }

        // Keyed on callId, so a new call shows the offer again.
        var offerDismissed by rememberSaveable(callId) { mutableStateOf(false) }
        // This records which call asked for the camera. A permission result that arrives after
        // switching to another call is then ignored.
        var cameraRequestCall by rememberSaveable { mutableStateOf("") }
        val grantCamera = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
            if (cameraRequestCall == callId && (!granted || !service.video(callId, true))) {
                fault = s("Video is unavailable", "Видео недоступно")
            }
            cameraRequestCall = ""
        }
        fun enableVideo() {
            if (service.hasCameraPermission()) {
                if (!service.video(callId, true)) fault = s("Video is unavailable", "Видео недоступно")
            } else {
                cameraRequestCall = callId
                grantCamera.launch(Manifest.permission.CAMERA)
            }
        }

        // Set by the answer-with-video intent in onPostResume.
        LaunchedEffect(videoAnswerFor, callId) {
            if (videoAnswerFor.isNotEmpty() && videoAnswerFor == callId) {
                videoAnswerFor = ""
                // && binds tighter than ||, so a pending offer alone is enough to enable video.
                if (ringing && session.ringShown && service.remoteVideo(session) || session.offer) enableVideo()
            }
        }

        /* ----- the audio menu --------------------------------------------------------- */

        class Route(val kind: Int, val label: String, val select: () -> Unit)
        val routes = mutableListOf<Route>()
        val connection = session.connection
        // API 34 and later list the real CallEndpoints. Older releases fall back to the deprecated
        // route mask.
        if (connection != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            for (endpoint in connection.endpoints) {
                val label = when (endpoint.endpointType) {
                    android.telecom.CallEndpoint.TYPE_EARPIECE -> s("Earpiece", "Разговорный динамик")
                    android.telecom.CallEndpoint.TYPE_SPEAKER -> s("Speaker", "Громкая связь")
                    android.telecom.CallEndpoint.TYPE_WIRED_HEADSET -> s("Wired headset", "Проводная гарнитура")
                    android.telecom.CallEndpoint.TYPE_BLUETOOTH -> "Bluetooth · ${endpoint.endpointName}"
                    else -> null
                } ?: continue
                val kind = when (endpoint.endpointType) {
                    android.telecom.CallEndpoint.TYPE_EARPIECE -> CallAudioState.ROUTE_EARPIECE
                    android.telecom.CallEndpoint.TYPE_SPEAKER -> CallAudioState.ROUTE_SPEAKER
                    android.telecom.CallEndpoint.TYPE_WIRED_HEADSET -> CallAudioState.ROUTE_WIRED_HEADSET
                    else -> CallAudioState.ROUTE_BLUETOOTH
                }
                routes += Route(kind, label) {
                    // The check runs at tap time, so a menu left open after the call changed does
                    // nothing.
                    if (service.session()?.id == callId) {
                        // The flag is set before switching, while video is wanted or active.
                        if (session.wantVideo || videoActive) session.videoRouteHandled = true
                        connection.select(endpoint)
                    }
                }
            }
        } else if (connection != null) {
            @Suppress("DEPRECATION")
            for ((kind, label) in listOf(
                CallAudioState.ROUTE_EARPIECE to s("Earpiece", "Разговорный динамик"),
                CallAudioState.ROUTE_SPEAKER to s("Speaker", "Громкая связь"),
                CallAudioState.ROUTE_BLUETOOTH to "Bluetooth",
                CallAudioState.ROUTE_WIRED_HEADSET to s("Wired headset", "Проводная гарнитура"),
            )) {
                // A null audioState counts as mask 0, so no route is offered.
                if (((connection.audioState?.supportedRouteMask ?: 0) and kind) != 0) {
                    routes += Route(kind, label) {
                        if (service.session()?.id == callId) {
                            if (session.wantVideo || videoActive) session.videoRouteHandled = true
                            connection.setAudioRoute(kind)
                        }
                    }
                }
            }
        }
        val onSpeaker = session.route == CallAudioState.ROUTE_SPEAKER
        val speakerKind = speakerTarget(session.route, session.previousPrivateRoute, routes.map { it.kind })
        // When the target kind is not among the offered routes, this is null and Speaker is
        // disabled.
        val speakerRoute = routes.firstOrNull { it.kind == speakerKind }
        var expanded by remember { mutableStateOf(false) }
        // For example, 65 s gives "1:05" and 3600 s gives "60:00". Minutes never roll over into
        // hours.
        val durationText = if (connected) "  ·  " + "%d:%02d".format(Locale.ROOT, duration / 60, duration % 60) else ""

        // Commands go through only while this call is still the service's session.
        fun command(name: String) {
            if (service.session()?.id == callId) service.command(callId, name)
        }

        /* ----- layout ----------------------------------------------------------------- */

        BoxWithConstraints(Modifier.fillMaxSize().background(navy).systemBarsPadding().padding(horizontal = 10.dp)) {
            // Below 560 dp the buttons shrink and their labels are hidden.
            val compact = maxHeight < 560.dp
            Column(Modifier.fillMaxSize(), horizontalAlignment = Alignment.CenterHorizontally) {
                // Only the part before '@' is shown. An address without '@' is shown whole.
                Text(session.address.substringBefore('@'), color = Color.White, fontSize = 22.sp, maxLines = 1, overflow = TextOverflow.Ellipsis, modifier = Modifier.fillMaxWidth().padding(top = 24.dp), textAlign = TextAlign.Center)
                Text(state + durationText, color = soft, fontSize = 15.sp, maxLines = 1, overflow = TextOverflow.Ellipsis, modifier = Modifier.fillMaxWidth().padding(top = 4.dp), textAlign = TextAlign.Center)
                if (fault.isNotEmpty()) {
                    Text(fault, color = MaterialTheme.colorScheme.error, fontSize = 13.sp, modifier = Modifier.fillMaxWidth().padding(top = 4.dp), textAlign = TextAlign.Center)
                }
                if (session.offer && !videoActive && !offerDismissed) {
                    Row(Modifier.padding(top = 8.dp)) {
                        TextButton(onClick = { enableVideo() }) { Text(s("Turn video on", "Включить видео")) }
                        TextButton(onClick = { offerDismissed = true }) { Text(s("Audio only", "Только аудио")) }
                    }
                }
                Spacer(Modifier.weight(1f))
                // digits survives recreation, but the keypad is drawn only while connected.
                if (showKeypad && connected) {
                    Text(digits, color = Color.White, fontSize = 24.sp, maxLines = 1, overflow = TextOverflow.Ellipsis, modifier = Modifier.fillMaxWidth(), textAlign = TextAlign.Center)
                    for (row in listOf("123", "456", "789", "*0#")) {
                        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceEvenly) {
                            for (key in row) {
                                // The digit is appended locally whether or not sending succeeds.
                                TextButton(onClick = {
                                    digits += key
                                    service.sendDtmf(session, key)
                                }) { Text(key.toString(), color = Color.White, fontSize = 24.sp) }
                            }
                        }
                    }
                }
                if (ringing) {
                    Row(Modifier.fillMaxWidth().padding(vertical = 24.dp), horizontalArrangement = Arrangement.SpaceEvenly) {
                        EndControl(R.drawable.ic_call_end, s("Decline", "Отклонить"), Color(0xFFD9534F), true, compact) { command("decline") }
                        EndControl(R.drawable.ic_call, s("Answer", "Ответить"), mint, true, compact) { command("answer") }
                    }
                } else {
                    Row(Modifier.fillMaxWidth().padding(top = 8.dp), horizontalArrangement = Arrangement.SpaceEvenly) {
                        Control(R.drawable.ic_mic_off, s("Mute", "Без звука"), session.muted, active, compact) { command("mute") }
                        // Selecting the speaker route picks whatever kind speakerTarget chose, not
                        // necessarily ROUTE_SPEAKER.
                        Control(R.drawable.ic_speaker, s("Speaker", "Динамик"), onSpeaker, speakerRoute != null, compact) { speakerRoute?.select?.invoke() }
                        Control(R.drawable.ic_videocam, s("Video", "Видео"), videoActive, connected, compact) {
                            if (videoActive) service.video(callId, false) else enableVideo()
                        }
                    }
                    Row(Modifier.fillMaxWidth().padding(top = 8.dp), horizontalArrangement = Arrangement.SpaceEvenly) {
                        Control(R.drawable.ic_dialpad, s("Keypad", "Клавиатура"), showKeypad, connected, compact) { showKeypad = !showKeypad }
                        // Hold stays enabled while held so the same button can resume.
                        Control(R.drawable.ic_pause, s("Hold", "Удержание"), held, active || held, compact) { command(if (held) "resume" else "hold") }
                        Control(R.drawable.ic_audio_routes, s("Audio", "Звук"), showRoutes, routes.isNotEmpty(), compact) { showRoutes = true }
                    }
                    Row(Modifier.fillMaxWidth().padding(vertical = 16.dp), horizontalArrangement = Arrangement.SpaceEvenly, verticalAlignment = Alignment.CenterVertically) {
                        Box {
                            Control(R.drawable.ic_more, s("More", "Ещё"), expanded, connected, compact) { expanded = true }
                            DropdownMenu(expanded = expanded, onDismissRequest = { expanded = false }) {
                                DropdownMenuItem(text = { Text(s("Transfer", "Перевести")) }, onClick = {
                                    expanded = false
                                    showTransfer = true
                                })
                            }
                        }
                        EndControl(R.drawable.ic_call_end, s("Hang up", "Отбой"), Color(0xFFD9534F), true, compact) { command("hangup") }
                    }
                }
            }
        }
        if (showRoutes) {
            AlertDialog(
                onDismissRequest = { showRoutes = false },
                confirmButton = { TextButton(onClick = { showRoutes = false }) { Text(s("Close", "Закрыть")) } },
                title = { Text(s("Audio output", "Вывод звука")) },
                text = {
                    Column {
                        for (route in routes) {
                            TextButton(onClick = {
                                route.select()
                                showRoutes = false
                            }) { Text(route.label) }
                        }
                    }
                },
            )
        }
        if (showTransfer) {
            // Remembered inside the if, so the field starts empty each time the dialog opens.
            var transferTo by remember { mutableStateOf("") }
            AlertDialog(
                onDismissRequest = { showTransfer = false },
                confirmButton = {
                    TextButton(onClick = {
                        showTransfer = false
                        if (service.session()?.id == callId && !service.transfer(callId, transferTo.trim())) {
                            fault = s("Transfer failed", "Не удалось перевести звонок")
                        }
                    }) { Text(s("Transfer", "Перевести")) }
                },
                dismissButton = { TextButton(onClick = { showTransfer = false }) { Text(s("Cancel", "Отмена")) } },
                title = { Text(s("Transfer call", "Перевести звонок")) },
                text = {
                    OutlinedTextField(value = transferTo, onValueChange = { transferTo = it }, label = { Text(s("Number", "Номер")) }, singleLine = true)
                },
            )
        }
    }

    @Composable
    fun Control(icon: Int, label: String, checked: Boolean, enabled: Boolean, compact: Boolean, onClick: () -> Unit) {
        Column(Modifier.widthIn(max = 105.dp), horizontalAlignment = Alignment.CenterHorizontally) {
            // Buttons are 48 dp when compact and 54 dp otherwise.
            IconButton(onClick, Modifier.size((if (compact) 48 else 54).dp).background(if (checked) mint else slate, CircleShape), enabled) {
                Icon(painterResource(icon), label, tint = if (!enabled) soft else if (checked) navy else Color.White)
            }
            if (!compact) {
                Text(label, Modifier.padding(top = 2.dp), color = if (enabled) Color.White else soft, fontSize = 13.sp, textAlign = TextAlign.Center, overflow = TextOverflow.Ellipsis, maxLines = 1)
            }
        }
    }

    @Composable
    private fun EndControl(icon: Int, label: String, color: Color, enabled: Boolean, compact: Boolean, onClick: () -> Unit) {
        Column(horizontalAlignment = Alignment.CenterHorizontally) {
            // End buttons are 48 dp when compact and 60 dp otherwise.
            IconButton(onClick, Modifier.size((if (compact) 48 else 60).dp).background(color, CircleShape), enabled) {
                Icon(painterResource(icon), label, tint = Color.White)
            }
            if (!compact) {
                Text(label, Modifier.padding(top = 2.dp), color = Color.White, fontSize = 14.sp, overflow = TextOverflow.Ellipsis, maxLines = 1)
            }
        }
    }

    companion object {
        const val ANSWER = "com.briveno.ANSWER_CALL"
        const val ANSWER_VIDEO = "com.briveno.ANSWER_VIDEO_CALL"
    }
}
