/*
 * Foreground service that runs the inbox connection for message alerts when InboxHost isn't
 * already online for the phone. It stops early unless an account is stored and alerts are enabled
 * and permitted. It then posts its notification and either stops, if phoneOnline is true, or
 * starts InboxHost and stays sticky. onDestroy stops InboxHost only when phoneOnline is false.
 */
package com.briveno.crm

import android.app.Service
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.IBinder

class MessageAlertService : Service() {
    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        if (!MessageAlerts.prefs(this).contains("account") ||
            !MessageAlerts.enabled(this) || !MessageAlerts.permitted(this)
        ) {
            stopSelf()
            return START_NOT_STICKY
        }
        MessageAlerts.channels(this)
        val notification = PhoneLog.registration(this, false)
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                // Android 14 and later require the foreground service type to be passed here.
                startForeground(6131, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_REMOTE_MESSAGING)
            } else {
                startForeground(6131, notification)
            }
        } catch (_: RuntimeException) {
            stopSelf()
            return START_NOT_STICKY
        }
        running = true
        if (InboxHost.phoneOnline) {
            // Using startId means the service stops only if no newer start request has arrived.
            stopSelfResult(startId)
            return START_NOT_STICKY
        }
        PhoneLog.clearOffline(this)
        InboxHost.start(this)
        return START_STICKY
    }

    override fun onDestroy() {
        running = false
        if (!InboxHost.phoneOnline) InboxHost.stop()
        stopForeground(STOP_FOREGROUND_REMOVE)
        super.onDestroy()
    }

    companion object {
        @Volatile
        var running = false
            private set
    }
}
