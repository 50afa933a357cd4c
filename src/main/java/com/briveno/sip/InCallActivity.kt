/*
 * Shows one SIP call, chosen by the call id in its launching intent, by reading the session from
 * SipService.current and sending the user's taps back to the service. While the activity is
 * started, a Runnable is the service's observer. Each tick increments revision, which Screen uses
 * as a remember key, so the session is fetched again and redrawn. configure runs on create and on
 * each new intent: it replaces callId and decides whether the screen shows over the lock screen.
 * onPostResume then handles answer actions. Screen derives the state label, the duration, the
 * audio routes and camera handling and passes them to InCallScreenContent. speakerTarget picks the
 * route that the speaker toggle moves to.
 */
package com.briveno.sip

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.os.SystemClock
import android.telecom.CallAudioState
import androidx.activity.ComponentActivity
import androidx.activity.compose.ManagedActivityResultLauncher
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
import androidx.compose.runtime.MutableState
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
import com.briveno.crm.PhoneDiagnostics
import kotlinx.coroutines.delay
import org.linphone.core.Call
import java.util.Locale

/**
 * Call screen: draws the current [SipService] session for the call id of its intent and
 * forwards taps to the service.
 */
class InCallActivity : ComponentActivity() {
    /**
     * Call id that is waiting for an answer with video. onPostResume sets it and Screen's
     * LaunchedEffect clears it after acting; the empty string means nothing is pending. Because it
     * is Compose state, setting it restarts that effect.
     */
    private var videoAnswerFor: String by mutableStateOf("")
    /**
     * Compose state, so when onNewIntent replaces the id, Screen recomposes for the new call. It
     * is empty when the intent has no call id extra.
     */
    internal var callId: String by mutableStateOf("")
        private set
    /**
     * Only its change matters, not its value. It is read solely as a remember key in Screen.
     */
    private var revision: Int by mutableIntStateOf(0)

    // UI listener: registered only while this activity is visible (onStart/onStop); ticks
    // trigger recomposition by bumping a revision the body reads.
    private val observer = Runnable { revision++ }

    /**
     * Runs after onResume, and after any onNewIntent, so configure has already set callId for the
     * intent being handled.
     */
    override fun onPostResume() {
        super.onPostResume()
        // Notification actions arrive as the intent action and are handled once.
        if (intent.action == ANSWER) {
            // The action is cleared before acting, so a later resume with the same intent object,
            // such as one after the permission dialog, does not answer a second time.
            intent.action = null
            SipService.current?.command(callId, "answer")
        } else if (intent.action == ANSWER_VIDEO) {
            intent.action = null
            // Video answering is left to Screen, which holds the camera permission launcher and
            // checks that the call is still ringing.
            videoAnswerFor = callId
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Hardware volume keys change the call volume, not the media one.
        volumeControlStream = android.media.AudioManager.STREAM_VOICE_CALL
        // Runs before setContent, so the first composition already sees this intent's callId.
        configure(intent)
        setContent {
            MaterialTheme(colorScheme = darkColorScheme(primary = mint, background = navy, surface = slate)) {
                InCallContent(this)()
            }
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // setIntent lets onPostResume see the new intent's action instead of the old one.
        setIntent(intent)
        configure(intent)
    }

    private fun configure(intent: Intent) {
        // A missing extra becomes an empty string rather than null.
        callId = intent.getStringExtra("com.briveno.sip.CALL_ID").orEmpty()
        val service = SipService.current
        // True only when a service exists, its session has this id and that session is incoming.
        val incoming = service?.session()?.let { it.id == callId && it.incoming } == true
        // On API 27 and above both flags are set from incoming, so an outgoing call also clears
        // them. The older path only adds the window flags and never removes them.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O_MR1) {
            setShowWhenLocked(incoming)
            setTurnScreenOn(incoming)
        } else if (incoming) {
            @Suppress("DEPRECATION") window.addFlags(android.view.WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED or android.view.WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON)
        }
    }

    override fun onStart() {
        super.onStart()
        // Replaces whatever observer was registered before, since the service holds only one.
        SipService.observer = observer
        // Forces a fresh session read, because ticks that arrived while the activity was stopped
        // caused no redraw.
        revision++
    }

    override fun onResume() {
        super.onResume()
        // Tells the service that this call's video views are visible. onStop reports false for the
        // same call.
        SipService.current?.visibleVideo(callId, true)
    }

    override fun onStop() {
        SipService.current?.visibleVideo(callId, false)
        // The observer is cleared only if it is still this one, so an observer installed meanwhile
        // by another instance's onStart is kept.
        if (SipService.observer === observer) SipService.observer = null
        super.onStop()
    }

    @Composable
    fun Screen() {
        // Missing preference defaults to true, so the Russian text is shown unless "ru" was saved
        // as false.
        val ru = getSharedPreferences("field-ui", MODE_PRIVATE).getBoolean("ru", true)
        fun s(en: String, russian: String) = if (ru) russian else en

        val service = SipService.current
        // The lookup runs again only when the observer ticks or the call id changes. takeIf drops
        // a session that belongs to another call.
        val session = remember(revision, callId) { service?.session()?.takeIf { it.id == callId } }
        if (service == null || session == null) {
            // No session for this call any more: close quietly.
            LaunchedEffect(callId) { finish() }
            // finish is launched from an effect rather than called during composition, and the
            // early return draws nothing meanwhile.
            return
        }

        // One-second tick for the duration readout.
        val tick = remember { mutableLongStateOf(SystemClock.elapsedRealtime()) }
        // Keyed on callId, so the loop restarts for a new call and is cancelled when this part of
        // the composition leaves.
        LaunchedEffect(callId) {
            while (true) {
                tick.longValue = SystemClock.elapsedRealtime()
                delay(1000)
            }
        }
        // The rememberSaveable values survive recreation. The plain remember flags, such as the
        // open dialogs and the fault text, reset.
        val showKeypad = rememberSaveable { mutableStateOf(false) }
        val showRoutes = remember { mutableStateOf(false) }
        val showTransfer = remember { mutableStateOf(false) }
        val digits = rememberSaveable { mutableStateOf("") }
        val fault = remember { mutableStateOf("") }
        // Which view fills the video area: the other person's (false) or the local camera's.
        val localLarge = rememberSaveable { mutableStateOf(false) }

        // Ringing means incoming, not yet being answered by the user, and still in
        // IncomingReceived.
        val ringing = session.incoming && !session.answering && session.state == Call.State.IncomingReceived
        val held = session.state == Call.State.Paused
        val connected = session.connectedAt > 0
        val active = session.state == Call.State.Connected || session.state == Call.State.StreamsRunning
        // Both values are in elapsedRealtime milliseconds. For example, connectedAt 10000 and tick
        // 135500 give 125 seconds. The tick can lag behind a connection that began less than a
        // second ago, and coerceAtLeast keeps that case at 0.
        val duration = if (connected) (tick.longValue - session.connectedAt).coerceAtLeast(0L) / 1000 else 0L
        // The order matters. Ringing wins first, our own hold is checked before a hold by the
        // other party, and connected comes before incoming, so an answered incoming call reads
        // Connected.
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
        // Video counts as shown only on a connected call that neither side holds.
        val videoShown = connected && videoActive && !held && session.state != Call.State.PausedByRemote
        // Keep the display on while video is shown.
        DisposableEffect(callId, videoShown) {
            // The effect runs again whenever the call or videoShown changes. Its cleanup is the
            // object that KeepAwakeDisposable builds from videoShown and this activity.
            if (videoShown) window.addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
            KeepAwakeDisposable(videoShown, this@InCallActivity)
        }

        // Saveable, so it survives recreation while the permission dialog is open.
        val cameraRequestCall = rememberSaveable { mutableStateOf("") }
        val grantCamera = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
            if (cameraRequestCall.value == callId && (!granted || !service.video(callId, true))) {
                fault.value = s("Video is unavailable", "Видео недоступно")
            }
            cameraRequestCall.value = ""
        }
        fun enableVideo() {
            // Uses the service's permission check. When the permission is missing, it records this
            // call as the asker before launching the request.
            if (service.hasCameraPermission()) {
                if (!service.video(callId, true)) fault.value = s("Video is unavailable", "Видео недоступно")
            } else {
                cameraRequestCall.value = callId
                grantCamera.launch(Manifest.permission.CAMERA)
            }
        }

        // Set by the answer-with-video intent in onPostResume.
        LaunchedEffect(videoAnswerFor, callId) {
            // Acts only for the current call, and clears the pending id first so the effect does
            // nothing on a rerun.
            if (videoAnswerFor.isNotEmpty() && videoAnswerFor == callId) {
                videoAnswerFor = ""
                // && binds tighter than ||, so this reads as (ringing and ring shown and the
                // remote side offers video) or session.offer.
                if (ringing && session.ringShown && service.remoteVideo(session) || session.offer) enableVideo()
            }
        }

        /* ----- the audio menu --------------------------------------------------------- */

        val routes = mutableListOf<Route>()
        val connection = session.connection
        if (connection != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            for (endpoint in connection.endpoints) {
                val label = when (endpoint.endpointType) {
                    android.telecom.CallEndpoint.TYPE_EARPIECE -> s("Earpiece", "Разговорный динамик")
                    android.telecom.CallEndpoint.TYPE_SPEAKER -> s("Speaker", "Громкая связь")
                    android.telecom.CallEndpoint.TYPE_WIRED_HEADSET -> s("Wired headset", "Проводная гарнитура")
                    android.telecom.CallEndpoint.TYPE_BLUETOOTH -> "Bluetooth · ${endpoint.endpointName}"
                    else -> null
                } ?: continue
                // The Telecom endpoint type is mapped to a CallAudioState route so that both
                // branches produce kinds speakerTarget can compare. The else branch can only be
                // Bluetooth here.
                val kind = when (endpoint.endpointType) {
                    android.telecom.CallEndpoint.TYPE_EARPIECE -> CallAudioState.ROUTE_EARPIECE
                    android.telecom.CallEndpoint.TYPE_SPEAKER -> CallAudioState.ROUTE_SPEAKER
                    android.telecom.CallEndpoint.TYPE_WIRED_HEADSET -> CallAudioState.ROUTE_WIRED_HEADSET
                    else -> CallAudioState.ROUTE_BLUETOOTH
                }
                routes += Route(kind, label) {
                    // The lambda runs at tap time, possibly after the call has ended, so it checks
                    // again that this call is still the service's session.
                    if (service.session()?.id == callId) {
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
                // supportedRouteMask is a bit set. With mask 9, earpiece 1 and speaker 8 match,
                // while Bluetooth 2 and wired 4 are skipped. A null audioState offers nothing.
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
        // Takes the route kinds in list order. speakerRoute is null when speakerTarget finds no
        // target.
        val speakerKind = speakerTarget(session.route, session.previousPrivateRoute, routes.map { it.kind })
        val speakerRoute = routes.firstOrNull { it.kind == speakerKind }
        val expanded = remember { mutableStateOf(false) }
        // Locale.ROOT keeps the digits ASCII. Minutes are not folded into hours, so 65 s gives
        // "1:05" and 3700 s gives "61:40".
        val durationText = if (connected) "  ·  " + "%d:%02d".format(Locale.ROOT, duration / 60, duration % 60) else ""

        /* ----- layout ----------------------------------------------------------------- */

        BoxWithConstraints(Modifier.fillMaxSize().background(navy).systemBarsPadding().padding(horizontal = 10.dp)) {
            // Everything derived above is handed over, and the returned content is invoked with
            // this BoxWithConstraints scope.
            InCallScreenContent(
                session, ringing, this@InCallActivity, ru, service, state, durationText, expanded, held, active,
                routes, videoActive, cameraRequestCall, grantCamera, showRoutes, showTransfer, fault, showKeypad,
                digits, localLarge, connected, onSpeaker, speakerRoute,
            )(this)
        }
        if (showRoutes.value) {
            AlertDialog(
                onDismissRequest = { showRoutes.value = false },
                confirmButton = { TextButton(onClick = { showRoutes.value = false }) { Text(s("Close", "Закрыть")) } },
                title = { Text(s("Audio output", "Вывод звука")) },
                text = {
                    Column {
                        for (route in routes) {
                            // Selecting a route closes the dialog in the same tap.
                            TextButton(onClick = {
                                route.select()
                                showRoutes.value = false
                            }) { Text(route.label) }
                        }
                    }
                },
            )
        }
        if (showTransfer.value) {
            // Remembered inside the if, so the typed number is dropped each time the dialog closes
            // and starts empty the next time.
            var transferTo by remember { mutableStateOf("") }
            AlertDialog(
                onDismissRequest = { showTransfer.value = false },
                confirmButton = {
                    TextButton(onClick = {
                        showTransfer.value = false
                        if (service.session()?.id == callId && !service.transferActive(callId, transferTo.trim())) {
                            fault.value = s("Transfer failed", "Не удалось перевести звонок")
                        }
                    }) { Text(s("Transfer", "Перевести")) }
                },
                dismissButton = { TextButton(onClick = { showTransfer.value = false }) { Text(s("Cancel", "Отмена")) } },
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
            // Compact buttons are 48 dp and full ones 54 dp. Checked uses a mint background with a
            // navy icon, and a disabled button uses the soft tint.
            IconButton(onClick, Modifier.size((if (compact) 48 else 54).dp).background(if (checked) mint else slate, CircleShape), enabled) {
                Icon(painterResource(icon), label, tint = if (!enabled) soft else if (checked) navy else Color.White)
            }
            // Compact mode hides the label, leaving only the icon's content description.
            if (!compact) {
                Text(label, Modifier.padding(top = 2.dp), color = if (enabled) Color.White else soft, fontSize = 13.sp, textAlign = TextAlign.Center, overflow = TextOverflow.Ellipsis, maxLines = 1)
            }
        }
    }

    @Composable
    fun EndControl(icon: Int, label: String, color: Color, enabled: Boolean, compact: Boolean, onClick: () -> Unit) {
        Column(horizontalAlignment = Alignment.CenterHorizontally) {
            // The caller chooses the background color. The icon stays white even when the button
            // is disabled.
            IconButton(onClick, Modifier.size((if (compact) 48 else 60).dp).background(color, CircleShape), enabled) {
                Icon(painterResource(icon), label, tint = Color.White)
            }
            if (!compact) {
                Text(label, Modifier.padding(top = 2.dp), color = Color.White, fontSize = 14.sp, overflow = TextOverflow.Ellipsis, maxLines = 1)
            }
        }
    }

    companion object {
        /**
         * onPostResume compares the intent action with these values.
         */
        const val ANSWER = "com.briveno.ANSWER_CALL"
        const val ANSWER_VIDEO = "com.briveno.ANSWER_VIDEO_CALL"

        /**
         * Same choice as Screen's local s, for code that runs outside it.
         */
        fun localized(ru: Boolean, en: String, russian: String) = if (ru) russian else en

        // Commands go through only while this call is still the service's session.
        fun screenCommand(service: SipService, activity: InCallActivity, name: String) {
            // callId is read from the activity at call time, so the command targets whichever call
            // the screen shows now.
            if (service.session()?.id == activity.callId) service.command(activity.callId, name)
        }

        /** Runs [then] at once when the camera may be used; otherwise asks for it on behalf of [callId]. */
        fun screenRequestCameraThen(
            activity: InCallActivity,
            cameraRequestCall: MutableState<String>,
            callId: String,
            launcher: ManagedActivityResultLauncher<String, Boolean>,
            then: () -> Unit,
        ) {
            // Checks the permission on the activity, whereas Screen's enableVideo asks the
            // service.
            if (activity.checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
                then()
            } else {
                // The permission result turns video on in Screen only while this call still asked.
                cameraRequestCall.value = callId
                launcher.launch(Manifest.permission.CAMERA)
            }
        }

        /**
         * Returns service.video's result, which Screen treats as success or failure.
         */
        fun screenEnableVideo(service: SipService, activity: InCallActivity) = service.video(activity.callId, true)

        fun screenDisableVideo(service: SipService, activity: InCallActivity) = service.video(activity.callId, false)

        /**
         * Records the call's state as the latest phone diagnostics event, which the phone's call
         * diagnostics show, and says so on the fault line.
         */
        internal fun screenReportFault(ru: Boolean, activity: InCallActivity, service: SipService, call: SipService.Session, fault: MutableState<String>) {
            // The event joins the call state, the numeric route, the video flag and the service
            // status into one line.
            PhoneDiagnostics.record(
                activity,
                "call_report · ${call.state} · route ${call.route} · video ${service.videoActive(call)} · ${service.status()}"
            )
            fault.value = localized(ru, "Report saved to call diagnostics", "Отчёт сохранён в диагностике звонков")
        }
    }
}

/** One audio output offered for the call: a Telecom route kind, its label and how to select it. */
internal class Route(val kind: Int, val label: String, val select: () -> Unit)

/**
 * Shared palette for the theme and the buttons above.
 */
internal val navy = Color(0xFF101E31)
internal val slate = Color(0xFF253950)
internal val mint = Color(0xFF81E2CF)
internal val soft = Color(0xFFB3C7DA)

// Leaving the speaker prefers the previous route, then the earpiece, then whatever is left.
fun speakerTarget(
    current: Int,
    previous: Int,
    available: List<Int>,
) = if (current == CallAudioState.ROUTE_SPEAKER) {
    // The speaker is removed from the candidates, so leaving it never picks it again. The result is
    // null when no other route is available.
    available.filterNot { it == CallAudioState.ROUTE_SPEAKER }.let {
        // Example: available [1, 8, 2] while on speaker 8 with previous 2 filters to [1, 2] and
        // returns 2. With previous 4, which is not offered, it falls back to earpiece 1. With only
        // [8] the result is null.
        it.firstOrNull { candidate -> candidate == previous }
            ?: it.firstOrNull { candidate -> candidate == CallAudioState.ROUTE_EARPIECE }
            ?: it.firstOrNull()
    }
} else {
    // Otherwise switch to the speaker, or null if it is not available.
    available.firstOrNull { it == CallAudioState.ROUTE_SPEAKER }
}
