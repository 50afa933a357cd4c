/*
 * Renders the business phone screen for a CRM user with Jetpack Compose. It shows a call log split
 * into recent and missed tabs, a keypad for owners, call buttons for a job contact, and technician
 * settings. initialPhoneTab picks the first tab, and PhoneHome keeps the tab, log entries, online
 * flag, busy flag and warning as Compose state. Two polling loops feed that state, and every call
 * button goes through startCall, with video buttons passing through camera first. When an owner
 * with no job is on the dial tab, a full-screen keypad layout is drawn and the function returns
 * before the list layout.
 */
package com.briveno.crm

import android.content.Context
import android.content.pm.PackageManager
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.FilterChip
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.briveno.sip.CallIdentity
import com.briveno.sip.SipService
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import java.text.DateFormat
import java.util.Date

/**
 * The missed flag wins over every other input, so openMissed=true gives "missed" even for an owner
 * holding a dialable number. The keypad is chosen only for an owner with no job whose initial
 * passes validDialNumber: owner, job null and a valid initial give "dial", while the same inputs
 * with job "x" give "recent".
 */
internal fun initialPhoneTab(owner: Boolean, job: String?, initial: String, missed: Boolean) = when {
    missed -> "missed"
    owner && job == null && SipService.validDialNumber(initial) -> "dial"
    else -> "recent"
}

/**
 * job being non-null adds customer call buttons and hides the keypad tab. name keys the call log,
 * the sync loop and the managed-phone preference. Only role "owner" counts as owner, and ru
 * switches every label to Russian.
 */
@Composable
internal fun PhoneHome(
    name: String,
    role: String,
    ru: Boolean,
    job: String?,
    initial: String,
    openMissed: Boolean
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val owner = role == "owner"
    // Picks the Russian or English text for each label according to ru.
    fun l(en: String, ruText: String) = if (ru) ruText else en
    // Because these inputs are keys, changing any of them discards the saved tab and recomputes it
    // with initialPhoneTab; otherwise the tab survives configuration changes.
    var tab by rememberSaveable(
        name,
        role,
        job,
        initial,
        openMissed
    ) { mutableStateOf(initialPhoneTab(owner, job, initial, openMissed)) }
    // Starts empty for each name and is filled only by the polling loop below.
    var entries by remember(name) { mutableStateOf(emptyList<PhoneEntry>()) }
    var online by remember { mutableStateOf(SipService.isOnline()) }
    var busy by remember { mutableStateOf(false) }
    var showTechnician by rememberSaveable { mutableStateOf(false) }
    var warning by remember { mutableStateOf("") }
    // Non-owners always start with an empty number, because only owners may dial arbitrary
    // numbers.
    var number by rememberSaveable(name, initial) {
        mutableStateOf(if (owner) initial else "")
    }
    // Holds the video action that is waiting for the camera permission result.
    var pendingVideo by remember { mutableStateOf<(() -> Unit)?>(null) }
    val videoPermission = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { granted ->
        val action = pendingVideo
        // Cleared before running, so a later permission result cannot run the same action a second
        // time.
        pendingVideo = null
        if (granted) action?.invoke() else warning = l(
            "Camera permission is needed for video.",
            "Для видео разрешите доступ к камере."
        )
    }
    // Setting busy synchronously, before the coroutine starts, makes a second tap in the same
    // frame return at the guard. The finally block clears busy on success, failure and
    // cancellation alike.
    fun startCall(target: String, jobContact: String, video: Boolean) {
        if (busy) return
        busy = true
        warning = ""
        scope.launch {
            try {
                // An empty jobContact means a direct dial to target. Otherwise the job contact is
                // resolved, and target is ignored.
                val accepted = if (jobContact.isEmpty()) {
                    // For a non-owner this short-circuits to false without calling dialAsOwner,
                    // which leads to the "Could not start" warning.
                    owner && SipService.dialAsOwner(target, video)
                } else {
                    val contact = FieldSession.JobContact.resolve(jobContact)
                    contact != null && SipService.callJob(contact, video)
                }
                // The active call screen opens only when the service reports that it accepted the
                // call.
                if (accepted) SipService.openActiveCall(context)
                else warning = l("Could not start this call.", "Не удалось начать звонок.")
            } catch (error: CancellationException) {
                // Cancellation is rethrown so that leaving the composition stops the coroutine
                // instead of showing a connection warning.
                throw error
            } catch (_: Exception) {
                warning = l(
                    "Check the CRM connection.",
                    "Проверьте соединение с CRM."
                )
            } finally { busy = false }
        }
    }
    // Runs the action once camera permission is granted, asking for it first if needed.
    fun camera(action: () -> Unit) {
        if (context.checkSelfPermission(android.Manifest.permission.CAMERA)
            == PackageManager.PERMISSION_GRANTED
        ) action() else {
            // The action is stored before the request is launched, so the permission callback can
            // find it.
            pendingVideo = action
            videoPermission.launch(android.Manifest.permission.CAMERA)
        }
    }

    // owner is a fixed value inside this effect, so the loop either runs every 20 seconds until
    // the effect is cancelled or never runs. It restarts when name or owner changes.
    LaunchedEffect(name, owner) {
        while (owner) {
            try {
                PhoneLog.syncOwner(context, name)
            } catch (error: CancellationException) {
                throw error
            } catch (_: Exception) {
                // Sync failures are ignored; the next attempt follows after the delay.
            }
            delay(20_000)
        }
    }
    // Restarting on tab makes a newly chosen tab load at once instead of waiting. The online flag
    // keeps refreshing every 1.2 s even on the dial tab, while entries keep their last list there.
    LaunchedEffect(name, tab) {
        while (true) {
            online = SipService.isOnline()
            if (tab != "dial") {
                val list = PhoneLog.list(context, name, tab == "missed")
                entries = list
                // Each pass passes only the first unread entry in the returned list to
                // acknowledge, identified by its at value.
                list.firstOrNull { it.unread }?.let { PhoneLog.acknowledge(context, name, it.at) }
            }
            delay(1200)
        }
    }
    val onlineColor = Color(0xFF087751)
    val offlineColor = Color(0xFFAD3948)

    // Choosing Settings from the menu sets showTechnician, which makes this condition false, so
    // the list layout below is shown instead.
    if (owner && job == null && tab == "dial" && !showTechnician) {
        // Remembered inside this branch, so the menu state is dropped whenever the keypad layout
        // leaves the screen.
        var more by remember { mutableStateOf(false) }
        Column(Modifier.fillMaxSize()) {
            Row(
                Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically
            ) {
                TextButton({ tab = "recent" }) {
                    Text(l("‹ Recent calls", "‹ Недавние звонки"))
                }
                Spacer(Modifier.weight(1f))
                Box {
                    TextButton({ more = true }) {
                        Text(l("More", "Ещё"))
                    }
                    DropdownMenu(expanded = more, onDismissRequest = { more = false }) {
                        // "settings" is not a tab. Picking it opens the technician view, and the
                        // other two values switch tab.
                        listOf(
                            "recent" to l("Recent calls", "Недавние звонки"),
                            "missed" to l("Missed calls", "Пропущенные"),
                            "settings" to l("Settings", "Настройки")
                        ).forEach { (value, title) ->
                            DropdownMenuItem(
                                text = { Text(title) },
                                onClick = {
                                    more = false
                                    if (value == "settings") showTechnician = true else tab = value
                                }
                            )
                        }
                    }
                }
            }
            if (warning.isNotBlank()) Text(warning, color = offlineColor, maxLines = 1)
            // Each key press comes back through the callback and replaces number, which drives the
            // validity check below.
            DialPad(Modifier.weight(1f), number, ru, { number = it }, 16)
            Row(
                Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceEvenly,
                verticalAlignment = Alignment.Top
            ) {
                // Recomputed on each recomposition, so Call and Video enable only for a valid
                // number while online and not busy.
                val valid = SipService.validDialNumber(number)
                val callEnabled = valid && online && !busy
                Button(
                    { startCall(number, "", false) },
                    enabled = callEnabled,
                    colors = ButtonDefaults.buttonColors(containerColor = onlineColor)
                ) {
                    Text(l("Call", "Позвонить"))
                }
                FilledTonalButton({ camera { startCall(number, "", true) } }, enabled = callEnabled) {
                    Text(l("Video", "Видео"))
                }
            }
        }
        // Returning here keeps the list layout from also drawing under the keypad.
        return
    }

    Column(Modifier.fillMaxWidth().verticalScroll(rememberScrollState())) {
        Row(
            Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text(
                l("Business phone", "Рабочий телефон"),
                style = MaterialTheme.typography.headlineMedium,
                fontWeight = FontWeight.Bold
            )
            // The same button opens and closes the technician controls, and its label follows the
            // state.
            TextButton({ showTechnician = !showTechnician }) {
                Text(l(if (showTechnician) "Close" else "Settings", if (showTechnician) "Закрыть" else "Настройки"))
            }
        }
        val indicatorColor = if (online) onlineColor else offlineColor
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
            Icon(
                painterResource(if (online) R.drawable.briveno_online else R.drawable.briveno_offline),
                contentDescription = null,
                Modifier.size(26.dp),
                tint = indicatorColor
            )
            Text(
                l(if (online) "Phone available" else "Phone unavailable", if (online) "Телефония доступна" else "Телефония недоступна"),
                color = indicatorColor
            )
        }
        // Technician controls also appear while offline when this account's phone is not marked as managed.
        if (showTechnician || (!online && !context.getSharedPreferences("managed-phone", Context.MODE_PRIVATE)
                .getBoolean(name, true))
        ) {
            TechnicianPhone(name, role, ru, null, false)
            if (showTechnician) {
                // Remembered inside the settings branch, so the summary is cleared when settings
                // close.
                var diagnostics by remember { mutableStateOf("") }
                // The summary is built only on a tap, not on every recomposition.
                TextButton({ diagnostics = PhoneDiagnostics.summary(context, ru) }) {
                    Text(l("Call diagnostics", "Диагностика звонков"))
                }
                if (diagnostics.isNotEmpty()) Text(diagnostics)
            }
        }
        if (job != null) {
            Text(l("Job contact", "Клиент по заявке"), style = MaterialTheme.typography.titleMedium)
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                // An empty target sends startCall down the job-contact path.
                Button({ startCall("", job, false) }, enabled = online && !busy) {
                    Text(l("Call customer", "Позвонить"))
                }
                OutlinedButton({ camera { startCall("", job, true) } }, enabled = online && !busy) {
                    Text(l("Video call", "Видеозвонок"))
                }
            }
        }
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(7.dp), verticalAlignment = Alignment.Top) {
            // The keypad chip is added only under the same owner-and-no-job rule that
            // initialPhoneTab uses for "dial".
            val tabs = buildList {
                add("recent" to l("Recents", "Недавние"))
                add("missed" to l("Missed", "Пропущенные"))
            }.toMutableList()
            if (owner && job == null) tabs.add("dial" to l("Keypad", "Набор"))
            tabs.forEach { (value, title) ->
                FilterChip(selected = tab == value, onClick = { tab = value }, label = { Text(title) })
            }
        }
        // In this layout the tab can be "dial" only while the technician view is open, and then
        // the list is hidden.
        if (tab != "dial") {
            if (entries.isEmpty()) Text(
                if (tab == "missed") l("No missed calls", "Пропущенных звонков нет")
                else l("No recent calls on this device", "На этом устройстве пока нет звонков")
            )
            entries.forEach { entry ->
                val display = CallIdentity.forRole(
                    owner,
                    false,
                    entry.title,
                    entry.number,
                    l("Customer", "Клиент"),
                )
                // Any kind other than the three listed, including an empty one, is labelled as
                // incoming.
                val label = when (entry.kind) {
                    "missed" -> l("Missed", "Пропущен")
                    "out" -> l("Outgoing", "Исходящий")
                    "declined" -> l("Declined", "Отклонён")
                    else -> l("Incoming", "Входящий")
                }
                Row(
                    Modifier.fillMaxWidth().padding(vertical = 5.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Column(Modifier.weight(1f)) {
                        Text(display.title(), fontWeight = FontWeight.SemiBold)
                        display.number().takeIf { it.isNotEmpty() }?.let {
                            Text(
                                it,
                                style = MaterialTheme.typography.bodyMedium,
                            )
                        }
                        // entry.at is read as epoch milliseconds and shown as a short date and
                        // time in the device locale.
                        Text(
                            "$label · ${DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT).format(Date(entry.at))}",
                            style = MaterialTheme.typography.bodySmall
                        )
                    }
                    // Entries tied to a job can always be called back through the job. Otherwise
                    // only an owner with a valid number gets the button, and that call goes
                    // through dialAsOwner.
                    if (entry.job.isNotEmpty() || (owner && SipService.validDialNumber(entry.number))) {
                        TextButton(
                            { startCall(entry.number, entry.job, false) },
                            enabled = online && !busy
                        ) { Text(l("Call", "Позвонить")) }
                    }
                }
                HorizontalDivider()
            }
        }
        // In the list layout, call warnings appear at the bottom of the scrolling column.
        if (warning.isNotBlank()) Text(warning, color = offlineColor)
    }
}
