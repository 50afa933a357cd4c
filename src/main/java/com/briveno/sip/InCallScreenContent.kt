/*
 * Builds the in-call screen in Jetpack Compose from one snapshot of call state: a header with a
 * back button, the caller's title and status, and a "More" menu; a centre area handed to
 * InCallBoxContent; an optional fault line; and the call control rows. invoke must run inside a
 * BoxWithConstraints so it can size its layout from the available space. The plain constructor
 * values are only read. The MutableState values are shared with the caller and with
 * InCallBoxContent, so a write here recomposes whoever reads them. Call actions go to static
 * InCallActivity helpers, mostly as command strings such as "hold", "mute" or "hangup".
 */
package com.briveno.sip

import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.Menu
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.ReportProblem
import androidx.compose.material.icons.filled.SwapCalls
import androidx.compose.material.icons.filled.Videocam
import androidx.compose.material.icons.filled.VideocamOff
import androidx.compose.material.icons.filled.VolumeUp
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.briveno.crm.R

/**
 * Holds the inputs for one render. Only the MutableState parameters carry changes back out of it,
 * while the Boolean, String and Route values stay fixed for this instance. ru picks between the
 * two label strings passed to InCallActivity.localized.
 */
internal class InCallScreenContent(
    private val call: SipService.Session,
    private val ringing: Boolean,
    private val activity: InCallActivity,
    private val ru: Boolean,
    private val service: SipService,
    private val state: String,
    private val duration: String,
    private val more: MutableState<Boolean>,
    private val held: Boolean,
    private val ready: Boolean,
    private val options: List<Route>,
    private val inVideo: Boolean,
    private val cameraRequestCall: MutableState<String>,
    private val grantCamera: ManagedActivityResultLauncher<String, Boolean>,
    private val output: MutableState<Boolean>,
    private val transfer: MutableState<Boolean>,
    private val fault: MutableState<String>,
    private val pad: MutableState<Boolean>,
    private val digits: MutableState<String>,
    private val localLarge: MutableState<Boolean>,
    private val connected: Boolean,
    private val speakerOn: Boolean,
    private val target: Route?
) {
    /**
     * Reads the parent's constraints to choose a layout. For example, an 800×400 dp box gives both
     * short and wide as true, while a 400×800 dp box gives neither.
     */
    @Composable
    operator fun invoke(scope: BoxWithConstraintsScope) {
        // Compact layout for low screens
        val short = scope.maxHeight < 450.dp
        // wide is not used for layout in this method and is only passed on to InCallBoxContent.
        val wide = scope.maxWidth > scope.maxHeight
        Column(
            modifier = Modifier.fillMaxSize(),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // The header height drops from 64 dp to 48 dp in the short layout, which leaves more
            // height for the weighted centre box.
            Row(
                Modifier.fillMaxWidth().height(height = if (short) 48.dp else 64.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Back only finishes the activity and sends no command through screenCommand.
                IconButton(onClick = { activity.finish() }) {
                    Icon(
                        Icons.Filled.ArrowBack, InCallActivity.localized(
                            ru,
                            "Back",
                            "Назад"
                        ),
                        tint = Color.White
                    )
                }
                // The weight makes this column take the width left between the back button and the
                // More button, so long titles are cut off with an ellipsis instead of pushing the
                // menu off screen.
                Column(modifier = Modifier.weight(weight = 1.0f)) {
                    val identity = service.identity(call)
                    Text(
                        text = identity.title(),
                        color = Color.White,
                        fontSize = if (short) 16.sp else 21.sp,
                        fontWeight = FontWeight.SemiBold,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis
                    )
                    // Drops empty parts before joining with a middle dot. With number "101" and
                    // state plus duration "Active 01:23" it shows "101 · Active 01:23". With an
                    // empty number it shows just "Active 01:23", and if both are empty the line is
                    // blank. state and duration are joined with no separator between them.
                    Text(
                        listOf(identity.number(), state + duration)
                            .filter { str -> str.isNotEmpty() }.joinToString(" · "),
                        color = mint,
                        fontSize = 13.sp,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis
                    )
                }
                Box {
                    // Opening only sets the more flag. Each menu item below clears it first, so
                    // the menu closes before its action runs.
                    TextButton(onClick = { more.value = true }) {
                        Icon(
                            Icons.Filled.Menu,
                            if (ru) "Ещё" else "More",
                            tint = Color.White
                        )
                        Spacer(modifier = Modifier.width(width = 4.dp))
                        Text(
                            text = if (ru) "Ещё" else "More",
                            color = Color.White
                        )
                    }
                    // The menu is anchored to the enclosing Box, so it drops down from the More
                    // button. Dismissing it by tapping outside also clears the flag.
                    DropdownMenu(
                        expanded = more.value,
                        onDismissRequest = { more.value = false }) {
                        // Exactly one of Resume or Hold is shown, chosen by held.
                        if (held) {
                            DropdownMenuItem(
                                text = { Text(InCallActivity.localized(ru, "Resume", "Resume")) },
                                onClick = {
                                    more.value = false
                                    InCallActivity.screenCommand(service, activity, "resume")
                                },
                                leadingIcon = { Icon(Icons.Filled.PlayArrow, null) })
                        } else {
                            DropdownMenuItem(text = {
                                Text(
                                    InCallActivity.localized(
                                        ru,
                                        "Hold",
                                        "Hold"
                                    )
                                )
                            }, onClick = {
                                more.value = false
                                InCallActivity.screenCommand(service, activity, "hold")
                            }, leadingIcon = { Icon(Icons.Filled.Pause, null) })
                        }
                        // Stopping video calls screenDisableVideo directly. Starting video goes
                        // through screenRequestCameraThen with the call id and the shared
                        // cameraRequestCall state, and passes screenEnableVideo as the step to run
                        // afterwards.
                        if (inVideo) DropdownMenuItem(
                            text = {
                                Text(
                                    InCallActivity.localized(
                                        ru,
                                        "Stop video",
                                        "Stop video"
                                    )
                                )
                            },
                            onClick = {
                                more.value = false
                                InCallActivity.screenDisableVideo(service, activity)
                            },
                            leadingIcon = { Icon(Icons.Filled.VideocamOff, null) }) else DropdownMenuItem(
                            text = {
                                Text(
                                    InCallActivity.localized(
                                        ru,
                                        "Start video",
                                        "Start video"
                                    )
                                )
                            },
                            onClick = {
                                more.value = false
                                InCallActivity.screenRequestCameraThen(
                                    activity, cameraRequestCall, call.id, grantCamera
                                ) { InCallActivity.screenEnableVideo(service, activity) }
                            },
                            leadingIcon = { Icon(Icons.Filled.Videocam, null) })
                        // Shown only when there are output routes. It only raises the output flag;
                        // no route picker is drawn in this method.
                        if (options.isNotEmpty()) DropdownMenuItem(
                            text = {
                                Text(
                                    InCallActivity.localized(
                                        ru,
                                        "Audio output",
                                        "Audio output"
                                    )
                                )
                            },
                            onClick = {
                                more.value = false; output.value = true
                            },
                            leadingIcon = {
                                Icon(
                                    Icons.Filled.VolumeUp,
                                    null
                                )
                            })
                        // Transfer is offered only when ready is true, the same flag that enables
                        // the keypad control.
                        if (ready) DropdownMenuItem(
                            text = {
                                Text(
                                    InCallActivity.localized(
                                        ru,
                                        "Transfer",
                                        "Перевод"
                                    )
                                )
                            },
                            onClick = {
                                more.value = false; transfer.value = true
                            },
                            leadingIcon = { Icon(Icons.Filled.SwapCalls, null) })
                        // Report is always listed. It receives the fault state, which is the same
                        // state the status line below displays.
                        DropdownMenuItem(
                            text = { Text(InCallActivity.localized(ru, "Report", "Report")) },
                            onClick = {
                                more.value = false
                                InCallActivity.screenReportFault(
                                    ru, activity, service, call, fault
                                )
                            },
                            leadingIcon = { Icon(Icons.Filled.ReportProblem, null) })
                    }
                }
            }
            // The weight gives this box all the height left over after the header and control
            // rows, so those rows keep their size. The box then measures itself again for
            // InCallBoxContent.
            BoxWithConstraints(
                modifier = Modifier.fillMaxWidth().weight(weight = 1.0f),
                contentAlignment = Alignment.Center
            ) {
                // The prompt, keypad, video or avatar, fed from this pass's state.
                InCallBoxContent(
                    ringing, service, call, wide, inVideo, activity, short, ru, cameraRequestCall,
                    grantCamera, fault, pad, digits, ready, localLarge
                )(this)
            }
            // The line appears if the fault text is non-blank or the call reports video as
            // unavailable. Fault text takes priority, and the "Video unavailable" label is used
            // only when the fault text is blank.
            if (fault.value.isNotBlank() || call.videoUnavailable) Text(
                fault.value.ifBlank {
                    InCallActivity.localized(
                        ru,
                        "Video unavailable",
                        "Видео недоступно"
                    )
                },
                color = soft,
                fontSize = 12.sp,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )
            // The microphone, keypad and speaker row is hidden while the call is ringing, so an
            // incoming call shows only the answer and decline buttons.
            if (!ringing) {
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceEvenly
                ) {
                    // The mute argument is true when either the local or the telecom mute flag is
                    // set, and the control is enabled only when connected. A tap sends the "mute"
                    // command to the service.
                    activity.Control(
                        R.drawable.phone_mic,
                        InCallActivity.localized(ru, "Microphone", "Микрофон"),
                        call.localMute || call.telecomMute,
                        connected,
                        short
                    ) { InCallActivity.screenCommand(service, activity, "mute") }
                    // The keypad toggles the shared pad flag locally without any service call, and
                    // that flag is also passed to InCallBoxContent above. The control is enabled
                    // only when ready.
                    activity.Control(
                        R.drawable.phone_pad,
                        InCallActivity.localized(ru, "Keypad", "Клавиатура"),
                        pad.value,
                        ready,
                        short
                    ) { pad.value = !pad.value }
                    // The speaker control is enabled only when a target route exists. The safe
                    // call makes the tap do nothing if target is null.
                    activity.Control(
                        R.drawable.phone_sound,
                        InCallActivity.localized(ru, "Speaker", "Громкая связь"),
                        speakerOn,
                        target != null,
                        short
                    ) { target?.select?.invoke() }
                }
            }
            // The vertical padding keeps the answer and end buttons apart from the row above and
            // from the screen edge.
            Row(
                modifier = Modifier.fillMaxWidth().padding(vertical = 4.dp),
                horizontalArrangement = Arrangement.SpaceEvenly,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Answer exists only while ringing, and its enabled argument comes from
                // call.ringShown.
                if (ringing) {
                    activity.EndControl(
                        R.drawable.phone_pickup,
                        InCallActivity.localized(ru, "Answer", "Ответить"),
                        Color(0xFF16865F),
                        call.ringShown,
                        short
                    ) { InCallActivity.screenCommand(service, activity, "answer") }
                }
                // One control serves both cases. It sends "decline" with the Decline label while
                // ringing, and "hangup" with the End call label otherwise. Its enabled argument is
                // always true.
                activity.EndControl(
                    R.drawable.phone_end,
                    InCallActivity.localized(
                        ru,
                        if (ringing) "Decline" else "End call",
                        if (ringing) "Отклонить" else "Завершить"
                    ),
                    Color(0xFFBB3E4F),
                    true,
                    short
                ) { InCallActivity.screenCommand(service, activity, if (ringing) "decline" else "hangup") }
            }
        }
    }
}
