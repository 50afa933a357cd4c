package com.briveno.crm

import android.Manifest
import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.job.JobInfo
import android.app.job.JobScheduler
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.os.Build
import kotlinx.coroutines.sync.Mutex
import org.json.JSONObject

/** Business message and request alerts of the signed-in field account. */
object MessageAlerts {
    private const val JOB_ID = 7361
    private const val NOTIFICATION_ID = 8370
    private const val CHANNEL = "incoming-business-sms"
    private val gate = Mutex()

    /** Holds "account", "role", "ru", "enabled" and the per-account cursors. */
    fun prefs(c: Context): SharedPreferences = c.getSharedPreferences("message-alerts", Context.MODE_PRIVATE)

    /** Alerts are on unless the user paused them. */
    fun enabled(c: Context) = prefs(c).getBoolean("enabled", true)

    /** The app may post notifications: the runtime permission from Android 13 and the app switch. */
    fun permitted(c: Context) = (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU ||
        c.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED) &&
        c.getSystemService(NotificationManager::class.java).areNotificationsEnabled()

    fun activate(c: Context, account: String, role: String, ru: Boolean) {
        prefs(c).edit().putString("account", account).putString("role", role).putBoolean("ru", ru).apply()
        if (!enabled(c)) return
        channels(c)
        InboxHost.ensure(c)
        // The periodic job catches up when neither the phone service nor MessageAlertService runs.
        val jobs = c.getSystemService(JobScheduler::class.java)
        if (jobs.getPendingJob(JOB_ID) == null) jobs.schedule(
            JobInfo.Builder(JOB_ID, ComponentName(c, MessageAlertJob::class.java))
                .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY).setPersisted(true)
                .setPeriodic(900_000).build()
        )
    }

    /** Stops the loops, the service and the job; the account stays for a later resume. */
    fun pause(c: Context) {
        InboxHost.stop()
        c.stopService(Intent(c, MessageAlertService::class.java))
        c.getSystemService(JobScheduler::class.java).cancel(JOB_ID)
    }

    /** Signing out: forgets the account and removes its alerts. */
    fun end(c: Context) {
        prefs(c).edit().remove("account").remove("role").apply()
        pause(c)
        val manager = c.getSystemService(NotificationManager::class.java)
        manager.activeNotifications
            .filter { it.notification.channelId in setOf(CHANNEL, FamilyAlerts.CHANNEL) }
            .forEach { manager.cancel(it.tag, it.id) }
    }

    fun channels(c: Context) {
        c.getSystemService(NotificationManager::class.java).createNotificationChannels(
            listOf(
                AlertChannels.audible(CHANNEL, "Business messages / Рабочие сообщения"),
                AlertChannels.audible(FamilyAlerts.CHANNEL, "Family messages / Семейные сообщения"),
            )
        )
    }

    /** The account alerts are for, or null when signed out or paused. */
    internal fun account(c: Context) = prefs(c).takeIf { enabled(c) }?.getString("account", null)

    internal fun open(c: Context, action: String, code: Int, peer: String? = null): PendingIntent =
        PendingIntent.getActivity(
            c, code,
            Intent(c, FieldActivity::class.java).setAction(action).putExtra("peer", peer)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )

    internal fun post(c: Context, channel: String, id: Int, item: JSONObject, title: String, open: PendingIntent) {
        c.getSystemService(NotificationManager::class.java).notify(
            item.getString("id"), id,
            Notification.Builder(c, channel)
                .setSmallIcon(R.drawable.message_sync)
                .setContentTitle(title)
                .setContentText(item.optString("text"))
                .setStyle(Notification.BigTextStyle().bigText(item.optString("text")))
                .setCategory(Notification.CATEGORY_MESSAGE)
                .setVisibility(Notification.VISIBILITY_PRIVATE)
                .setContentIntent(open)
                .setAutoCancel(true)
                .build()
        )
    }

    /**
     * One pass: each business message or request after the saved cursor is notified once. The first
     * pass of an account only stores the cursor, so older messages don't alert.
     */
    suspend fun refresh(c: Context) {
        // A pass already running (the loop or the job) covers this one.
        if (!gate.tryLock()) return
        try {
            val account = account(c) ?: return
            val prefs = prefs(c)
            val cursor = prefs.getString("cursor:$account", null)
            val response = FieldSession.messageAlerts(cursor)
            val items = response.optJSONArray("items")
            val ru = prefs.getBoolean("ru", true)
            if (cursor != null && items != null && account(c) == account) {
                for (index in 0 until items.length()) {
                    val item = items.getJSONObject(index)
                    val request = item.optString("kind") == "request"
                    val from = item.optString("name").ifBlank { item.optString("from") }
                    post(
                        c, CHANNEL, NOTIFICATION_ID, item,
                        (if (!request) "" else if (ru) "Заявка · " else "Request · ") + from,
                        open(c, if (request) "com.briveno.crm.OPEN_REQUESTS" else "com.briveno.crm.OPEN_MESSAGES", if (request) 8372 else 8371)
                    )
                }
            }
            prefs.edit().putString("cursor:$account", response.getString("cursor")).apply()
        } finally {
            gate.unlock()
        }
    }
}
