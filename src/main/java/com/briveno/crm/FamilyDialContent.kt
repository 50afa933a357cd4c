/*
 * Renders a call screen that is either a dialer for family voice or video calls or, when history
 * is set, a scrollable list of past calls. FamilyDialContent is a composable function object whose
 * MutableState fields are held by the caller, so chip taps, keypad input and button presses write
 * into that shared state and recompose the screen. Both call buttons go through dial, which stores
 * the wanted media in the video state before it starts the call or launches the permission
 * request, so the permission result handler can read which media was asked for.
 */
package com.briveno.crm

import android.Manifest
import android.content.pm.PackageManager
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.FilterChip
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.briveno.sip.CallIdentity
import com.briveno.sip.SipService
import java.text.DateFormat
import java.util.Date

internal class FamilyDialContent(
    private val history: Boolean,
    private val peer: String,
    private val ru: Boolean,
    private val digits: MutableState<String>,
    private val activity: FamilyDialActivity,
    private val dispatch: MutableState<Boolean>,
    private val title: MutableState<String>,
    private val tab: MutableState<String>,
    private val note: MutableState<String>,
    private val start: (Boolean) -> Unit,
    private val permission: androidx.activity.compose.ManagedActivityResultLauncher<Array<String>, Map<String, Boolean>>,
    private val pending: MutableState<Boolean>,
    private val video: MutableState<Boolean>,
    private val account: MutableState<String>,
    private val calls: MutableState<List<PhoneEntry>>
) : @Composable () -> Unit {
    @Composable override fun invoke() {
// Scrolling is added only in history mode, so in dialer mode the column keeps the screen's bounded
// height for the weighted keypad or spacer to fill.
Column(
            Modifier.fillMaxSize()
                .systemBarsPadding()
                .imePadding()
                .then(if (history) Modifier.verticalScroll(rememberScrollState()) else Modifier)
                .padding(horizontal = 14.dp, vertical = 4.dp)
        ) {
            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                TextButton(onClick = { FamilyDialActivity.returnToChats(activity) }) { dispatchLabel(dispatch, ru) }
                // In dialer mode a blank title still shows the localized "Family call" fallback,
                // but canCall below needs a non-blank title, so both call buttons stay disabled in
                // that case.
                val shownTitle = if (history) FamilyDialActivity.localize(ru, "Звонки", "Calls")
                else title.value.ifBlank { FamilyDialActivity.localize(ru, "Семейный звонок", "Family call") }
                Text(shownTitle, maxLines = 1, style = MaterialTheme.typography.titleMedium)
            }
            // The tab chips appear only when no peer is fixed, and tapping one writes its key into
            // the shared tab state. The "contact" value checked below is not one of these chips.
            if (peer.isBlank()) Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.Top) {
                listOf("recent" to FamilyDialActivity.localize(ru, "Недавние", "Recents"), "missed" to FamilyDialActivity.localize(ru, "Пропущенные", "Missed"), "dial" to FamilyDialActivity.localize(ru, "Набор", "Keypad")).forEach { (key, label) -> FilterChip(tab.value == key, { tab.value = key }, label = { FilterLabel(label) }) }
            }
            // On the "dial" tab the keypad takes the leftover height through weight(1f). The
            // "contact" tab reserves the same space with an empty spacer, which keeps the call
            // buttons in the same place.
            if (tab.value == "dial") DialPad(Modifier.weight(1f), digits.value, ru, { digits.value = it }, 4)
            else if (tab.value == "contact") Spacer(Modifier.weight(1f))
            if (note.value.isNotEmpty()) Text(note.value, maxLines = 2)
            if (!history) Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceEvenly, verticalAlignment = Alignment.Top) {
                // Calling needs a title, no pending call and either a known peer or a valid family number
                val canCall = title.value.isNotBlank() && !pending.value && (peer.isNotBlank() || SipService.familyNumber(digits.value))
                // Voice and video share one enabled check and differ only in the wantVideo flag
                // passed to dial.
                Button(onClick = { dial(start, permission, video, activity, false) }, enabled = canCall, colors = ButtonDefaults.buttonColors(containerColor = Color(0xFF09583D))) { callLabel(ru) }
                Button(onClick = { dial(start, permission, video, activity, true) }, enabled = canCall, colors = ButtonDefaults.buttonColors(containerColor = Color(0xFF163F84))) { videoLabel(ru) }
            }
            // Nothing at all is listed, not even the empty message, until an account is set.
            if (history && account.value.isNotBlank()) {
                val callList = calls.value
                if (callList.isEmpty()) {
                    // Any tab other than "missed" gets the generic empty text, including "recent"
                    // and "dial".
                    val message = when (tab.value) {
                        "missed" -> FamilyDialActivity.localize(ru, "Пропущенных звонков нет", "No missed calls")
                        else -> FamilyDialActivity.localize(ru, "Звонков пока нет", "No recent calls")
                    }
                    Text(message)
                }
                // The formatter is built once per composition, not once per row.
                val dateFormat = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT, if (ru) java.util.Locale.forLanguageTag("ru-RU") else java.util.Locale.US)
                // Each row's name comes from CallIdentity with "Contact" as the fallback. row.at
                // goes into Date, so it is read as epoch milliseconds.
                callList.forEach { row ->
                    val rowIdentity = CallIdentity.forRole(false, true, row.title, row.number, FamilyDialActivity.localize(ru, "Контакт", "Contact"))
                    // Any kind other than "missed", "declined" or "out" is shown as incoming.
                    val kind = when (row.kind) {
                        "missed" -> FamilyDialActivity.localize(ru, "Пропущен", "Missed")
                        "declined" -> FamilyDialActivity.localize(ru, "Отклонён", "Declined")
                        "out" -> FamilyDialActivity.localize(ru, "Исходящий", "Outgoing")
                        else -> FamilyDialActivity.localize(ru, "Входящий", "Incoming")
                    }
                    Text(rowIdentity.label(), style = MaterialTheme.typography.titleMedium)
                    Text("$kind · ${dateFormat.format(Date(row.at))}", style = MaterialTheme.typography.bodySmall)
                    HorizontalDivider()
                }
            }
        }
    }
}

// Asks for the microphone (and for video the camera) when missing, otherwise starts the call. The
// wanted media is kept for the permission result.
private fun dial(
    start: (Boolean) -> Unit,
    permission: androidx.activity.compose.ManagedActivityResultLauncher<Array<String>, Map<String, Boolean>>,
    video: MutableState<Boolean>,
    activity: FamilyDialActivity,
    wantVideo: Boolean
) {
    // This is set even when a permission request follows, because the result handler starts the
    // call from this stored choice.
    video.value = wantVideo
    val perms = if (wantVideo) listOf(Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA)
        else listOf(Manifest.permission.RECORD_AUDIO)
    // Only ungranted permissions are requested. For example, a video call with the microphone
    // granted but not the camera launches a request for CAMERA alone, and when nothing is missing
    // the call starts at once.
    val missing = perms.filter { activity.checkSelfPermission(it) != PackageManager.PERMISSION_GRANTED }
    if (missing.isEmpty()) start(wantVideo) else permission.launch(missing.toTypedArray())
}

// The back button leads to the dispatcher's chats or the family chats.
@Composable
private fun dispatchLabel(dispatch: MutableState<Boolean>, ru: Boolean) {
    Text(
        if (dispatch.value) FamilyDialActivity.localize(ru, "‹ Диспетчерская", "‹ Dispatch")
        else FamilyDialActivity.localize(ru, "‹ Чаты", "‹ Chats")
    )
}

@Composable
private fun callLabel(ru: Boolean) {
    Text(FamilyDialActivity.localize(ru, "Позвонить", "Call"))
}

@Composable
private fun videoLabel(ru: Boolean) {
    Text(FamilyDialActivity.localize(ru, "Видео", "Video"))
}

/**
 * Wraps the chip text so that FilterChip's label slot gets a composable.
 */
@Composable
private fun FilterLabel(label: String) {
    Text(label)
}
