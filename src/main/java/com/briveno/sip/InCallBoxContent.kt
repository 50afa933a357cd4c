/*
 * Draws the middle area of the in-call screen inside a BoxWithConstraints, choosing one view from
 * the box's size and the call's state. InCallBoxContent is itself the composable content lambda.
 * Its invoke reads maxWidth and maxHeight, then shows, in order of priority, an accept-video
 * prompt, the DTMF keypad, the remote and local video surfaces, or the caller's initials.
 * MutableState values handed in by the caller (fault, digits, pad, localLarge, cameraRequestCall)
 * carry results back out, so taps here change what the rest of the screen shows. The private
 * helpers below hold the camera-permission path for enabling video and the text of each label.
 */
package com.briveno.sip

import android.view.TextureView
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.compose.ui.zIndex
import com.briveno.sip.InCallActivity.Companion.localized
import org.linphone.mediastream.video.capture.CaptureTextureView

/**
 * Plain Boolean fields such as ringing, inVideo, short and ready are fixed for this instance,
 * while the MutableState fields are written from click handlers and read again on the next
 * composition.
 */
internal class InCallBoxContent(
    private val ringing: Boolean, private val service: SipService,
    private val call: SipService.Session, private val wide: Boolean,
    private val inVideo: Boolean, private val activity: InCallActivity,
    private val short: Boolean, private val ru: Boolean,
    private val cameraRequestCall: MutableState<String>,
    private val grantCamera: ManagedActivityResultLauncher<String, Boolean>,
    private val fault: MutableState<String>, private val pad: MutableState<Boolean>,
    private val digits: MutableState<String>, private val ready: Boolean,
    private val localLarge: MutableState<Boolean>,
) : @Composable (BoxWithConstraintsScope) -> Unit {
    @Composable
    override fun invoke(scope: BoxWithConstraintsScope) = scope.run {
        val boxHeight = maxHeight
        val boxWidth = maxWidth
        // Because && binds tighter than ||, this reads as (ringing with remote video) or a pending
        // offer. The prompt therefore takes priority over the keypad and video branches whenever
        // call.offer is set, even while ringing.
        if ((ringing && service.remoteVideo(call) || call.offer)) {
            Column(
                Modifier.align(Alignment.Center),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                // While ringing, the button stays disabled until call.ringShown is true; once the
                // call is no longer ringing it is always enabled.
                Button(
                    onClick = {
                        screenEnableVideo(
                            service, activity, grantCamera,
                            ru, fault, cameraRequestCall
                        )
                    },
                    modifier = Modifier.widthIn(min = 190.dp).height(if (short) 52.dp else 64.dp),
                    enabled = !ringing || call.ringShown,
                    colors = ButtonDefaults.buttonColors(
                        containerColor = Color(0xFF08764C),
                        contentColor = Color.White
                    )
                ) {
                    enableVideoLabel(ru)
                }
                // The audio-only choice appears for a pending offer but not for a ringing call. It
                // calls service.video with false for the screen's call.
                if (call.offer) {
                    TextButton({ service.video(activity.callId, false) }) {
                        declineVideoLabel(ru)
                    }
                }
            }
        } else if (pad.value && !ringing) {
            // Wide boxes, or boxes shorter than 215dp, get two rows of six keys instead of four
            // rows of three so each key keeps a usable height. For example, a 200dp tall box gives
            // two rows, each taking half the height left after the digit line.
            val rows = if (wide || boxHeight < 215.dp) listOf("123456", "789*0#") else
                listOf("123", "456", "789", "*0#")
            Column(
                Modifier.fillMaxSize(),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                // The dialled-digits line is shown only above 155dp. It keeps the last 18
                // characters and falls back to a single space so the line keeps its height before
                // anything is dialled.
                if (boxHeight > 155.dp) Text(
                    digits.value.takeLast(18).ifEmpty { " " }, color = mint, fontSize = 18.sp,
                    maxLines = 1
                )
                for (row in rows) {
                    Row(
                        Modifier.fillMaxWidth().weight(1f),
                        horizontalArrangement = Arrangement.spacedBy(4.dp),
                        verticalAlignment = Alignment.Top
                    ) {
                        // sendDtmf counts as a success only when it returns 0. With a null call
                        // the comparison becomes null != 0, so that case also sets the fault text.
                        // The stored history is capped at 32 characters, of which the display
                        // shows the last 18.
                        for (digit in row) FilledTonalButton(
                            onClick = {
                                // Tones go out only while this screen's call is the service's current session
                                if (service.session()?.id != activity.callId ||
                                    call.call?.sendDtmf(digit) != 0
                                ) fault.value = localized(
                                    ru,
                                    "Could not send tone", "Не удалось отправить тон"
                                )
                                else digits.value = (digits.value + digit).takeLast(32)
                            },
                            modifier = Modifier.weight(1f).fillMaxHeight().padding(vertical = 2.dp),
                            enabled = ready, contentPadding = PaddingValues(0.dp)
                        ) {
                            keyLabel(digit)
                        }
                    }
                }
            }
        } else if (inVideo && !ringing) {
            // Both views are remembered per callId, so a new call gets fresh views while
            // recompositions for the same call reuse the same ones.
            val remote = remember(activity.callId) { TextureView(activity) }
            val capture = remember(activity.callId) { CaptureTextureView(activity) }
            Box(Modifier.fillMaxSize().background(Color.Black), contentAlignment = Alignment.TopStart) {
                // The preview is a quarter of the width and a third of the height, each capped
                // first. For example, a 400 x 240dp box gives min(400, 280)/4 = 70dp by min(240,
                // 320)/3 = 80dp.
                val preview = Modifier
                    .align(Alignment.BottomEnd)
                    .padding(6.dp)
                    .size(
                        minOf(boxWidth, 280.dp) / 4,
                        minOf(boxHeight, 320.dp) / 3
                    )
                val full = Modifier.fillMaxSize()
                // localLarge swaps which view fills the box. Whichever view sits in the corner
                // gets zIndex 1 so it draws above the full-size one.
                AndroidView({ remote }, if (localLarge.value) preview.zIndex(1f) else full)
                AndroidView({ capture }, if (localLarge.value) full else preview.zIndex(1f))
                val enlargeText = localized(
                    ru, if (localLarge.value) "Enlarge the other person" else
                        "Enlarge my video",
                    if (localLarge.value) "Увеличить видео собеседника" else "Увеличить своё видео"
                )
                // An empty box at zIndex 2 covers the preview area, takes the tap and carries the
                // accessibility label. The toggle therefore works whichever view is currently
                // small.
                Box(
                    preview.zIndex(2f)
                        .clickable(role = Role.Button, onClickLabel = enlargeText) {
                            localLarge.value = !localLarge.value
                        }
                        .semantics { contentDescription = enlargeText }
                )
                // The switch button is shown only when the service reports the camera can be
                // switched. A false result from switchCamera sets the localized fault text.
                if (service.canSwitchCamera(activity.callId)) TextButton(
                    {
                        if (!service.switchCamera(activity.callId)) fault.value = localized(
                            ru,
                            "Cannot switch camera", "Не удалось сменить камеру"
                        )
                    },
                    Modifier.align(Alignment.TopEnd)
                        .background(navy, RoundedCornerShape(12.dp))
                ) {
                    switchCameraLabel(ru)
                }
            }
            // Keyed on callId and both views, so the service is told again to show video whenever
            // any of them changes. The id is copied first so that onDispose hides the call that
            // was shown, not whatever callId holds later.
            DisposableEffect(activity.callId, remote, capture) {
                val id = activity.callId
                service.showVideo(id, remote, capture)
                onDispose { service.hideVideo(id) }
            }
        } else if (boxHeight >= 50.dp) {
            // The circle's diameter is the box height capped at 104dp. Under 50dp this branch is
            // skipped, and the box stays empty.
            val avatarSize = minOf(boxHeight, 104.dp)
            Box(
                Modifier.size(avatarSize).background(slate, CircleShape),
                contentAlignment = Alignment.Center
            ) {
                // Initials come from the first two space-separated words of the trimmed title,
                // upper-cased. For example, "anna petrova" gives "AP", and a single word gives one
                // letter.
                Text(
                    service.identity(call).title().trim().split(' ').take(2)
                        .mapNotNull { it.firstOrNull() }.joinToString("").uppercase(),
                    color = mint,
                    fontSize = 26.sp
                )
            }
        }
    }
}

/**
 * Turns video on for the screen's call once the camera may be used (a ringing call is answered
 * with video, a pending offer accepted); a refusal shows on the fault line.
 */
private fun screenEnableVideo(
    service: SipService, activity: InCallActivity,
    grantCamera: ManagedActivityResultLauncher<String, Boolean>, ru: Boolean,
    fault: MutableState<String>, cameraRequestCall: MutableState<String>,
) = InCallActivity.screenRequestCameraThen(activity, cameraRequestCall, activity.callId, grantCamera) {
    // This runs as the block handed to screenRequestCameraThen. A false result from
    // InCallActivity.screenEnableVideo sets the localized fault text.
    if (!InCallActivity.screenEnableVideo(service, activity)) {
        fault.value = localized(ru, "Video is unavailable", "Видео недоступно")
    }
}

/**
 * Each label helper passes ru with an English and a Russian text to localized and only sets the
 * font size or colour of the resulting Text.
 */
@Composable
private fun enableVideoLabel(ru: Boolean) = Text(localized(ru, "Accept video", "Принять видео"), fontSize = 18.sp)

@Composable
private fun declineVideoLabel(ru: Boolean) = Text(localized(ru, "Audio only", "Только аудио"), color = Color.White)

@Composable
private fun keyLabel(digit: Char) = Text(digit.toString(), fontSize = 22.sp)

@Composable
private fun switchCameraLabel(ru: Boolean) = Text(localized(ru, "Switch camera", "Сменить камеру"), color = Color.White)
