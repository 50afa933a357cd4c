/*
 * Shows a technician's switch for a managed SIP phone and, for owners who can manage, a dial
 * field. The on/off choice is saved per username in private shared preferences, defaulting to on.
 * A launched effect starts or stops the SIP foreground service whenever the username, that choice
 * or microphone permission changes, then polls the service every two seconds for status text, dial
 * readiness and an active call. Flipping the switch saves the preference and updates that state,
 * which restarts the effect. Bluetooth and notification prompts appear only on Android 12 and
 * later, once the phone is on and the microphone is allowed.
 */
package com.briveno.crm

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.input.KeyboardType
import com.briveno.sip.SipService
import java.util.concurrent.CancellationException
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.json.JSONObject

@Composable
fun TechnicianPhone(
    username: String,
    role: String,
    ru: Boolean,
    api: CrmClient?,
    canManage: Boolean,
    phone: String = "",
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    var enabling by remember { mutableStateOf(false) }
    var fault by remember { mutableStateOf(false) }
    val prefs = remember(context) { context.getSharedPreferences("managed-phone", Context.MODE_PRIVATE) }
    // Keyed on username, so a different user reloads their own stored choice.
    var enabled by remember(username) { mutableStateOf(prefs.getBoolean(username, true)) }
    var mic by remember { mutableStateOf(context.checkSelfPermission(Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) }
    var status by remember { mutableStateOf("") }
    var ready by remember { mutableStateOf(false) }
    var active by remember { mutableStateOf(false) }
    val audio = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted -> mic = granted }
    // A change to any key cancels the running poll loop and reruns the start or stop, so the
    // service follows the switch and the permission; the field extra is true only when there is no
    // CRM client.
    LaunchedEffect(username, enabled, mic) {
        val service = Intent(context, SipService::class.java).setAction("managed").putExtra("technician", username).putExtra("field", api == null)
        if (enabled && mic) {
            try {
                context.startForegroundService(service)
            } catch (e: RuntimeException) {
                // A failed start is recorded and shown through fault, but polling still goes on.
                PhoneDiagnostics.record(context, "phone_service_start", e)
                fault = true
            }
        } else context.stopService(service)
        // Poll the SIP service state every two seconds while shown.
        while (true) {
            status = SipService.registrationStatus()
            ready = SipService.readyToDial()
            active = SipService.hasActiveCall()
            // Rereading these each tick lets a change made outside this switch reach state;
            // because they are effect keys, a changed value restarts the effect.
            enabled = prefs.getBoolean(username, true)
            mic = context.checkSelfPermission(Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED
            delay(2_000)
        }
    }
    Row(verticalAlignment = Alignment.CenterVertically) {
        Switch(checked = enabled, onCheckedChange = { wanted ->
            scope.launch {
                enabling = true
                fault = false
                try {
                    // Falls back to the field session when there is no CRM client or it returns nothing.
                    if (wanted && role == "owner") (api?.post("owner/phone/enable", JSONObject()) ?: FieldSession.enableOwner())
                    prefs.edit().putBoolean(username, wanted).apply()
                    enabled = wanted
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Exception) {
                    fault = true
                } finally {
                    enabling = false
                }
            }
        }, enabled = !enabling)
        // Status text shows unless the phone is on without microphone access. Known English
        // statuses get a Russian label; any other text is shown as is.
        if (!enabled || mic) Text(
            if (!ru) status else when (status) {
                "Registering with PBX" -> "Регистрация в АТС"
                "Waiting for SIP profile" -> "Ожидается SIP-профиль"
                "SIP registered" -> "SIP зарегистрирован"
                "SIP registration failed" -> "Ошибка регистрации SIP"
                "SIP offline" -> "SIP отключён"
                "SIP profile unavailable" -> "SIP-профиль недоступен"
                "Call unavailable in Telecom" -> "Android не смог подключить звонок"
                "Could not answer SIP call" -> "Не удалось принять звонок"
                "Could not start call" -> "Не удалось начать звонок"
                "Could not start SIP registration" -> "Не удалось зарегистрировать телефон"
                else -> status
            }
        ) else TextButton(onClick = { audio.launch(Manifest.permission.RECORD_AUDIO) }) { Text(if (ru) "Разрешить микрофон для звонков" else "Allow microphone for calls") }
    }
    if (enabled && mic && Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
        val permissions = buildList {
            add(Manifest.permission.BLUETOOTH_CONNECT)
            // Notification permission exists as a runtime permission only from Android 13.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) add(Manifest.permission.POST_NOTIFICATIONS)
        }
        // Recomputed only for a new username or after the launcher returns.
        var missing by remember(username) { mutableStateOf(missingPermissions(permissions, context)) }
        val callPermissions = rememberLauncherForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) {
            missing = missingPermissions(permissions, context)
        }
        // The label asks for incoming-call permissions while notifications are missing, and
        // otherwise for Bluetooth.
        if (missing.isNotEmpty()) TextButton(onClick = { callPermissions.launch(missing.toTypedArray()) }) {
            Text(
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && Manifest.permission.POST_NOTIFICATIONS in missing)
                    if (ru) "Разрешения для входящих звонков" else "Incoming call permissions"
                else if (ru) "Разрешить Bluetooth" else "Allow Bluetooth"
            )
        }
    }
    if (active) TextButton(onClick = { SipService.openActiveCall(context) }) { Text(if (ru) "Управление звонком" else "Call controls") }
    if (fault) Text(if (ru) "Не удалось включить телефонию" else "Could not enable phone")
    if (role == "owner" && canManage) {
        // Resets to the given phone when the username or phone argument changes.
        var number by remember(username, phone) { mutableStateOf(phone) }
        // This shadows the outer fault and reports only a failed dial.
        var fault by remember { mutableStateOf(false) }
        Column {
            // Sixteen characters fit a plus sign and fifteen digits.
            OutlinedTextField(value = number, onValueChange = { number = it.take(16); fault = false }, label = { Text(if (ru) "Телефон или внутренний номер" else "Phone or extension") }, keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Phone), singleLine = true)
            // Dialing needs a registered service and either a four-digit extension starting with
            // 4, such as "4021", or seven to fifteen digits not starting with 0, with an optional
            // leading plus. For example, "+15551234567" passes and "0123456" fails. A false result
            // from dialAsOwner shows the error, while success opens the call screen.
            TextButton(onClick = { fault = !SipService.dialAsOwner(number); if (!fault) SipService.openActiveCall(context) }, enabled = ready && Regex("4[0-9]{3}|[+]?[1-9][0-9]{6,14}").matches(number)) { Text(if (ru) "Позвонить" else "Call") }
            if (fault) Text(if (ru) "Вызов не начался" else "Call could not start")
        }
    }
}

/**
 * Returns the requested permissions not yet granted, in their given order, or an empty list when
 * all are granted.
 */
private fun missingPermissions(permissions: List<String>, context: Context) = permissions.filter { context.checkSelfPermission(it) != PackageManager.PERMISSION_GRANTED }
