/*
 * Builds notification channels that sound and vibrate, and opens the system notification settings
 * for one channel or, if that channel has not been created yet, for the whole app. audible only
 * returns the channel and does not register it.
 */
package com.briveno.crm

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.media.AudioAttributes
import android.provider.Settings

object AlertChannels {

    fun audible(id: String, name: String): NotificationChannel {
        val sound = Settings.System.DEFAULT_NOTIFICATION_URI
        val audio = AudioAttributes.Builder()
            .setUsage(AudioAttributes.USAGE_NOTIFICATION)
            .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
            .build()
        return NotificationChannel(id, name, NotificationManager.IMPORTANCE_HIGH).apply {
            setSound(sound, audio)
            enableVibration(true)
        }
    }

    fun settings(c: Context, id: String) {
        val manager = c.getSystemService(NotificationManager::class.java)
        // With no channel of this id, the app-wide settings page opens. The channel id extra goes
        // only on the channel-specific intent; the package extra below goes on both.
        val intent = if (manager.getNotificationChannel(id) == null)
            Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
        else Intent(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS)
            .putExtra(Settings.EXTRA_CHANNEL_ID, id)
        c.startActivity(intent.putExtra(Settings.EXTRA_APP_PACKAGE, c.packageName))
    }
}
