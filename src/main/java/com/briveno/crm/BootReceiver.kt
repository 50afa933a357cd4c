/*
 * On boot, restarts the managed phone registration service when the saved account qualifies, then
 * reactivates message alerts for that account. Both steps need a non-blank saved account and a
 * saved role. savedRegistration checks these again and also checks the managed-phone settings and
 * microphone permission, returning null whenever the service should not run.
 */
package com.briveno.crm

import android.Manifest
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager

import com.briveno.sip.SipService

class BootReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action != Intent.ACTION_BOOT_COMPLETED) return
        val preferences = MessageAlerts.prefs(context)
        val account = preferences.getString("account", null)?.takeIf(String::isNotBlank)
            ?: return
        val role = preferences.getString("role", null) ?: return
        // The service starts only if it is not already running. A RuntimeException from starting
        // it is recorded instead of aborting, so alerts are still activated below.
        savedRegistration(context)?.let { service ->
            if (!SipService.isRunning()) {
                try {
                    context.startForegroundService(service)
                } catch (error: RuntimeException) {
                    PhoneDiagnostics.record(context, "boot_registration", error)
                }
            }
        }
        // Runs whether or not the service started; the language flag defaults to true when it was
        // never saved.
        MessageAlerts.activate(
            context,
            account,
            role,
            preferences.getBoolean("ru", true)
        )
    }

    companion object {
        @JvmStatic
        fun savedRegistration(context: Context): Intent? {
            val preferences = MessageAlerts.prefs(context)
            val account = preferences.getString("account", null)?.takeIf(String::isNotBlank)
                ?: return null
            val role = preferences.getString("role", null) ?: return null
            val assignment = context.getSharedPreferences("managed-phone", Context.MODE_PRIVATE)
                .getString("assignment:$account", null).orEmpty()
            // The enabled flag is keyed by the bare account name and defaults to true, while the
            // assignment is stored under assignment:<account> and defaults to empty.
            val enabled = context.getSharedPreferences("managed-phone", Context.MODE_PRIVATE)
                .getBoolean(account, true)
            if (!PhoneAssignment.eligible(role, assignment)
                || !enabled
                || context.checkSelfPermission(Manifest.permission.RECORD_AUDIO)
                    != PackageManager.PERMISSION_GRANTED
            ) return null
            return Intent(context, SipService::class.java)
                .setAction("managed")
                .putExtra("technician", account)
                .putExtra("field", true)
        }
    }
}
