/*
 * Builds a Compose screen whose content depends on the intent's "mode" extra: notification
 * settings for "alerts", app updates for "updates", and a phone view otherwise. Before anything is
 * composed, onCreate may hand off to an ongoing call and finish. The phone view loads the
 * signed-in profile with FieldSession.me() and routes by role: family and dispatcher go to
 * FamilyDialActivity, while owner and technician get PhoneHome. settingsRevision is shared by
 * onResume, the alerts view and SoundSettings, so returning to the screen or finishing channel
 * setup makes SoundSettings recompose.
 */
package com.briveno.crm

import android.content.Intent
import android.os.Bundle
import android.provider.Settings
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.briveno.sip.SipService
import org.json.JSONObject

class FieldPhoneActivity : ComponentActivity() {
    /**
     * Compose-observable counter; its value matters only as the argument to SoundSettings, so each
     * increment triggers recomposition of that call.
     */
    private var settingsRevision by mutableIntStateOf(0)
    override fun onResume() {
        super.onResume()
        // Runs on every return to the foreground, including coming back from the Android
        // notification settings opened in the alerts view.
        settingsRevision++
    }
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // An explicit "ru" extra wins; otherwise the "ru" flag stored in "field-ui" is used, and
        // it defaults to true when neither is set.
        val ru = intent.getBooleanExtra("ru", getSharedPreferences("field-ui", MODE_PRIVATE).getBoolean("ru", true))
        val mode = intent.getStringExtra("mode")
        val job = intent.getStringExtra("job")
        // The parameter shadows the outer ru, so every call passes the flag explicitly; it returns
        // ruText when the flag is true and en otherwise.
        fun text(ru: Boolean, en: String, ruText: String) = if (ru) ruText else en
        // Go straight to an ongoing call unless a settings screen or the missed-call list was requested.
        if (mode !in setOf("alerts", "updates") && intent.action != "com.briveno.OPEN_MISSED" && SipService.openActiveCall(this)) {
            // Returning before setContent means no UI is built when the call screen has taken
            // over.
            finish()
            return
        }
        setContent {
            MaterialTheme {
                Column(
                    Modifier
                        .fillMaxSize()
                        .systemBarsPadding()
                        .imePadding()
                        .then(
                            if(mode in setOf("alerts","updates")) Modifier.verticalScroll(rememberScrollState())
                            else Modifier
                        )
                        .padding(horizontal = 12.dp, vertical = 4.dp),
                    verticalArrangement = Arrangement.spacedBy(4.dp),
                    horizontalAlignment = Alignment.Start
                ) {
                    TextButton(onClick = { finish() }) { Text(text(ru, "‹ Back", "‹ Назад")) }
                    if (mode == "alerts") {
                        Text(
                            text(
                                ru,
                                "Message notifications",
                                "Уведомления о сообщениях"
                            ), style = MaterialTheme.typography.headlineSmall
                        )
                        // Read once when this branch enters composition; after that only the
                        // switch callback changes it.
                        var enabled by remember { mutableStateOf(MessageAlerts.enabled(this@FieldPhoneActivity)) }
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Switch(
                                enabled,
                                {
                                    enabled = it
                                    // The choice is persisted under "enabled" whether it turns
                                    // alerts on or off; apply writes asynchronously.
                                    MessageAlerts.prefs(this@FieldPhoneActivity).edit().putBoolean("enabled", it)
                                        .apply()
                                    if (it) {
                                        val prefs = MessageAlerts.prefs(this@FieldPhoneActivity)
                                        val account = prefs.getString("account", null)
                                        val role = prefs.getString("role", null)
                                        // Activation needs both a stored account and a stored
                                        // role; if either is missing, the switch stays on and the
                                        // flag is saved, but nothing is activated.
                                        if (account != null && role != null) {
                                            MessageAlerts.activate(this@FieldPhoneActivity, account, role, ru)
                                        }
                                    } else {
                                        // Turning the switch off pauses alerts without clearing
                                        // the stored account or role, so a later switch-on can
                                        // activate them again.
                                        MessageAlerts.pause(this@FieldPhoneActivity)
                                    }
                                })
                            Text(
                                text(
                                    ru,
                                    "Message notifications",
                                    "Уведомления о сообщениях"
                                )
                            )
                        }
                        Text(
                            text(
                                ru,
                                "Android keeps a messaging notification visible while background alerts are connected.",
                                "Пока включено фоновое получение сообщений, Android показывает служебное уведомление."
                            )
                        )
                        // Keyed on Unit, so it runs once per entry into the alerts view; the
                        // increment after channel setup makes SoundSettings read the channel state
                        // again.
                        LaunchedEffect(Unit) {
                            MessageAlerts.channels(this@FieldPhoneActivity)
                            settingsRevision++
                        }
                        SoundSettings(this@FieldPhoneActivity, ru, settingsRevision)
                        TextButton(onClick = {
                            startActivity(
                                Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS).putExtra(
                                    Settings.EXTRA_APP_PACKAGE,
                                    packageName
                                )
                            )
                        }) {
                            Text(
                                text(
                                    ru,
                                    "Android notification settings",
                                    "Настройки уведомлений Android"
                                )
                            )
                        }
                    }
                    else if (mode == "updates") {
                        Text(
                            text(
                                ru,
                                "App updates",
                                "Обновления приложения"
                            ), style = MaterialTheme.typography.headlineSmall
                        )
                        // installNewer defaults to false when the extra is absent.
                        UpdateAction(ru, this@FieldPhoneActivity, intent.getBooleanExtra("installNewer", false))
                    }
                    else {
                    var who by remember { mutableStateOf<JSONObject?>(null) }
                    var error by remember { mutableStateOf(false) }
                    var attempt by remember { mutableIntStateOf(0) }
                    // Keyed on attempt, so the Retry button reruns the fetch by incrementing it.
                    // CancellationException is rethrown so leaving composition cancels normally
                    // instead of showing an error; any other failure sets error and keeps the
                    // previous who.
                    LaunchedEffect(attempt) { try { who = FieldSession.me(); error = false } catch (error: kotlinx.coroutines.CancellationException) { throw error } catch (_: Exception) { error = true } }
                    // A null who (still loading or failed) and any unrecognized role fall to the
                    // last branch. That branch shows Retry on error, a progress bar while who is
                    // null, and nothing for a loaded profile with another role.
                    when (who?.optString("role")) {
                    "family", "dispatcher" -> LaunchedEffect(Unit) {
                        // The original action is forwarded so a missed-call request still reaches
                        // FamilyDialActivity; finishing keeps this screen off the back stack.
                        startActivity(Intent(this@FieldPhoneActivity, FamilyDialActivity::class.java).setAction(intent.action))
                        finish()
                    }
                    "owner", "technician" -> PhoneHome(who!!.getString("username"), who!!.getString("role"), ru, job, intent.getStringExtra("number").orEmpty(), intent.action == "com.briveno.OPEN_MISSED")
                    else -> { if (error) TextButton({attempt++}) { Text(text(ru,"Retry connection","Повторить подключение")) } else if (who == null) LinearProgressIndicator() }
                }
                }
            }
        }}
    }
}
