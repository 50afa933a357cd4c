/*
 * Turns a data message of type crm_update into a generic notification that opens MainActivity. Any
 * other type, or missing notification permission on Android 13 and later, is dropped without
 * notice. The title and text are fixed, so no message content is shown.
 */
package com.briveno.crm

import android.Manifest
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

class BrivenoMessagingService : FirebaseMessagingService() {
    override fun onMessageReceived(message: RemoteMessage) {
        if (message.data["type"] != "crm_update" ||
            (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
                checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) !=
                PackageManager.PERMISSION_GRANTED)
        ) return
        val manager = getSystemService(NotificationManager::class.java)
        // Creating the channel on every message is harmless, because creating an existing channel
        // ID again doesn't reset the user's settings.
        manager.createNotificationChannel(
            NotificationChannel("crm-updates", "CRM updates", NotificationManager.IMPORTANCE_DEFAULT)
        )
        // Request code 0 with FLAG_UPDATE_CURRENT makes every message reuse one PendingIntent.
        val pending = PendingIntent.getActivity(
            this, 0, Intent(this, MainActivity::class.java),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
        // The fixed ID 1 makes each update replace the previous notification instead of stacking.
        manager.notify(
            1,
            Notification.Builder(this, "crm-updates")
                .setSmallIcon(android.R.drawable.ic_dialog_info)
                .setContentTitle("Briveno CRM").setContentText("Open CRM to check updates")
                .setContentIntent(pending).setVisibility(Notification.VISIBILITY_PRIVATE)
                .setAutoCancel(true).build()
        )
    }
}
