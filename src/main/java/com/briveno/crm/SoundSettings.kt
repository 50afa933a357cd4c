/*
 * Renders a Compose settings section that reports, in Russian or English, whether the app may draw
 * over other apps and show full-screen intents, and what state each notification channel is in.
 * Buttons open the matching system screens. System state is read through remember blocks keyed on
 * refreshKey, so these values stay the same across recompositions until the caller changes that
 * key. The two message channels can also post a short test notification through the same
 * NotificationManager.
 */
package com.briveno.crm

import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

// refreshKey changes force the permission and channel state to be read again.
@Composable
fun SoundSettings(context: Context, ru: Boolean, refreshKey: Int) {
    val manager = context.getSystemService(NotificationManager::class.java)
    // A stored "role" of "family" hides the business SMS row. A missing role or any other value
    // shows all four rows.
    val isFamily = MessageAlerts.prefs(context).getString("role", null) == "family"
    val channels = listOf(
        "family-chat" to soundText(ru, "Семейные сообщения", "Family messages"),
        "incoming-business-sms" to soundText(ru, "Рабочие SMS", "Business SMS"),
        "incoming" to soundText(ru, "Входящие звонки", "Incoming calls"),
        "registration" to soundText(ru, "Значок телефонии", "Phone status icon"),
    )
    val canOverlay = remember(refreshKey) { android.provider.Settings.canDrawOverlays(context) }
    // The intent is started only when some activity resolves it. On a device without that screen,
    // tapping the button does nothing.
    if (!canOverlay) TextButton(onClick = {
        val intent = Intent(
            android.provider.Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
            Uri.parse("package:${context.packageName}"),
        )
        if (intent.resolveActivity(context.packageManager) != null) context.startActivity(intent)
    }) {
        Text(soundText(ru, "Показывать звонок поверх других приложений", "Show calls over other apps"))
    }

    // canUseFullScreenIntent exists only from API 34. On older versions this button is skipped
    // entirely.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
        val canFullScreen = remember(refreshKey) { manager.canUseFullScreenIntent() }
        if (!canFullScreen) TextButton(onClick = {
            val intent = Intent(
                android.provider.Settings.ACTION_MANAGE_APP_USE_FULL_SCREEN_INTENT,
                Uri.parse("package:${context.packageName}"),
            )
            if (intent.resolveActivity(context.packageManager) != null) context.startActivity(intent)
        }) {
            Text(soundText(ru, "Разрешить экран входящего звонка", "Allow full-screen incoming calls"))
        }
    }

    channels.forEach { (id, title) ->
        if (isFamily && id == "incoming-business-sms") return@forEach
        val channel = remember(id, refreshKey) { manager.getNotificationChannel(id) }
        // The branches run in order, so turning off app-wide notifications hides every per-channel
        // detail. The "registration" channel never gets a sound check. It reports only On or Off.
        val state = when {
            !MessageAlerts.permitted(context) -> soundText(
                ru,
                "Уведомления приложения выключены",
                "App notifications are off",
            )

            channel == null -> soundText(ru, "Канал ещё не создан", "Channel not created yet")
            channel.importance == NotificationManager.IMPORTANCE_NONE -> soundText(ru, "Выключено", "Off")
            id == "registration" -> soundText(ru, "Включено", "On")
            // For example, a channel that has a sound but IMPORTANCE_LOW still shows "Silent",
            // because LOW ranks below DEFAULT.
            channel.sound == null || channel.importance < NotificationManager.IMPORTANCE_DEFAULT -> soundText(ru, "Без звука", "Silent")

            else -> soundText(ru, "Звук включён", "Sound on")
        }
        Column(Modifier.padding(vertical = 4.dp)) {
            Text(title, style = MaterialTheme.typography.titleMedium)
            Text(state)
            Row(verticalAlignment = Alignment.Top) {
                TextButton(onClick = { AlertChannels.settings(context, id) }) {
                    Text(soundText(ru, "Настроить", "Settings"))
                }

                // Only the two message channels get a test button. It is disabled while a tap
                // could not produce an audible post: notifications are off, the channel is
                // missing, or it is set to NONE.
                if (id in setOf("family-chat", "incoming-business-sms")) {
                    TextButton(
                        enabled = MessageAlerts.permitted(context) && channel != null && channel.importance > NotificationManager.IMPORTANCE_NONE,
                        onClick = { sendSoundTest(context, id, title, manager, ru) },
                    ) {
                        Text(soundText(ru, "Проверить звук", "Test sound"))
                    }
                }
            }
        }
    }
}

/**
 * Posts a message-category notification on the given channel, with the row title as its text. It
 * clears when tapped and is removed after 10 seconds.
 */
private fun sendSoundTest(
    context: Context,
    channelId: String,
    text: String,
    manager: NotificationManager,
    ru: Boolean,
) {
    val notification = Notification.Builder(context, channelId)
        .setSmallIcon(R.drawable.message_sync)
        .setContentTitle(soundText(ru, "Проверка звука", "Sound test"))
        .setContentText(text)
        .setCategory(Notification.CATEGORY_MESSAGE)
        .setAutoCancel(true)
        .setTimeoutAfter(10_000)
        .build()
    // Each channel uses a fixed id, so a repeated test replaces the earlier one instead of
    // stacking.
    manager.notify(if (channelId == "family-chat") 8360 else 8361, notification)
}

private fun soundText(ru: Boolean, ruText: String, enText: String): String =
    if (ru) ruText else enText
