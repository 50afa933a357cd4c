/*
 * Keeps a per-account SQLite table of business-phone calls and builds the missed-call and
 * registration notifications from it. Rows arrive two ways: record writes local events straight
 * away, and syncOwner pages server records in and links them to matching local rows rather than
 * duplicating them. list reads the rows, and acknowledge clears unread flags. record, acknowledge
 * and syncOwner can all call notifyMissed, which recounts unread rows so the badge follows the
 * table. clearSession cancels both notifications and leaves stored rows alone.
 */
package com.briveno.crm

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import android.graphics.Color
import android.os.Build

import com.briveno.sip.CallIdentity

import kotlin.jvm.JvmStatic

import kotlinx.coroutines.sync.Mutex

import org.json.JSONObject

/** Account-scoped business-phone recents and missed-call badge. */
object PhoneLog {
    /**
     * Each notification id is also the request code of the matching PendingIntent built in open,
     * so the two intents stay separate.
     */
    private const val MISSED_ID = 7341
    private const val MISSED_CHANNEL = "business-missed"
    private const val OFFLINE_ID = 7342
    private const val STATUS_CHANNEL = "registration"
    /**
     * Created lazily inside the synchronized db(), so one helper serves every caller.
     */
    private var database: History? = null
    /**
     * syncOwner uses tryLock, so a second sync started during a running one returns at once
     * instead of waiting.
     */
    private val syncGate = Mutex()

    private class History(c: Context) :
        SQLiteOpenHelper(c.applicationContext, "phone-history.db", null, 1) {
        override fun onCreate(db: SQLiteDatabase) {
            // Locally recorded rows use the caller's id and keep server_id NULL until a server
            // record is linked to them; rows inserted from the server use "account:cdr:<id>" as
            // id.
            db.execSQL("CREATE TABLE recent(id TEXT PRIMARY KEY, account TEXT NOT NULL, title TEXT NOT NULL, number TEXT NOT NULL, job TEXT NOT NULL, at INTEGER NOT NULL, kind TEXT NOT NULL, unread INTEGER NOT NULL,server_id TEXT)")
            // Matches the account filter and newest-first ordering used by list and the pruning
            // query.
            db.execSQL("CREATE INDEX recent_account ON recent(account,at DESC)")
        }
        override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {}
    }

    @Synchronized
    private fun db(c: Context): SQLiteDatabase {
        // The first caller's application context builds the helper, and later calls reuse it
        // whatever context they pass.
        val helper = database ?: History(c).also { database = it }
        return helper.writableDatabase
    }

    private fun manager(c: Context) = c.getSystemService(NotificationManager::class.java)
    /**
     * Defaults to true, so Russian text is shown unless the preference is stored as false.
     */
    private fun ru(c: Context) = c.getSharedPreferences("field-ui", Context.MODE_PRIVATE).getBoolean("ru", true)

    /** Open the home dashboard, or a missed-call summary above it. */
    private fun open(c: Context, missed: Boolean): PendingIntent {
        val home = Intent(c, FieldActivity::class.java)
            .setAction("com.briveno.OPEN_HOME")
            .addFlags(
                Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP or
                    Intent.FLAG_ACTIVITY_SINGLE_TOP
            )
        // The status notification opens only the home screen, while the missed-call intent builds
        // a two-activity stack so that Back from the missed list lands on home.
        if (!missed) return PendingIntent.getActivity(c, OFFLINE_ID, home, PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
        val task = arrayOf(
            home,
            Intent(c, FieldPhoneActivity::class.java).setAction("com.briveno.OPEN_MISSED")
        )
        return PendingIntent.getActivities(
            c,
            MISSED_ID,
            task,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )
    }

    /** Pulls the business-phone call view page by page. A response for a
     *  different account than the one requested is ignored, so a mid-flight
     *  logout/login cannot write old data. */
    internal suspend fun syncOwner(c: Context, account: String) {
        // The try/finally below releases the lock on every exit, including the early returns
        // inside repeat, which leave syncOwner itself because repeat is inline.
        if (!syncGate.tryLock()) return
        try {
        val prefs = c.getSharedPreferences("phone-pbx-cursor", Context.MODE_PRIVATE)
        // A null cursor means this account has never been synced.
        var cursor = prefs.getString(account, null)
        // At most four pages per call; the saved cursor lets the next call continue where this one
        // stopped.
        repeat(4) {
            val response = FieldSession.call(
                "calls?view=business-phone" + (cursor?.let { "&after=$it" } ?: "")
            )
            // An account mismatch ends the whole sync before anything from this page is written.
            if (response.optString("account") != account) return
            val items = response.getJSONArray("items")
            val db = db(c)
            db.beginTransaction()
            var alert = false
            try {
                for (index in 0 until items.length()) {
                    val item = items.getJSONObject(index)
                    val serverId = "cdr:${item.getString("id")}"
                    val kind = item.getString("kind")
                    val at = item.getLong("at")
                    // Strips '+' so the number compares against ltrim(number,'+') in the
                    // local-match query.
                    val number = item.optString("number").trimStart('+')
                    val present = db.rawQuery(
                        "SELECT id FROM recent WHERE account=? AND server_id=? LIMIT 1",
                        arrayOf(account, serverId)
                    ).use { it.moveToFirst() }
                    // A server row already stored is skipped, so replaying a page adds nothing.
                    if (present) continue
                    // Merge the immediate local mobile event with the PBX row
                    // while preserving that phone's read state and avoiding a
                    // duplicate visible count.
                    val local = db.rawQuery(
                        "SELECT id FROM recent WHERE account=? AND server_id IS NULL AND ltrim(number,'+')=? AND kind=? AND at BETWEEN ? AND ? ORDER BY abs(at-?) LIMIT 1",
                        arrayOf(account, number, kind, (at - 10_000).toString(), (at + 120_000).toString(), at.toString())
                    ).use { found -> if (found.moveToFirst()) found.getString(0) else null }
                    // The window runs from 10 s before to 120 s after the server time, so
                    // at=1,000,000 matches local rows from 990,000 to 1,120,000, the nearest
                    // first. Linking keeps the local row's id and unread flag, so only one row
                    // counts toward the badge.
                    if (local != null) {
                        db.execSQL("UPDATE recent SET server_id=? WHERE id=?", arrayOf(serverId, local))
                        continue
                    }
                    // With no saved cursor, the first page of an account's history is stored as
                    // read. Later pages, including pages 2 to 4 of that same first sync, can be
                    // unread if the server marks them new.
                    val unread = kind == "missed" && cursor != null && item.optBoolean("new")
                    db.execSQL(
                        "INSERT INTO recent(id,account,title,number,job,at,kind,unread,server_id) VALUES (?,?, '',?,'',?,?,?,?)",
                        arrayOf(account + ":" + serverId, account, number, at, kind, if (unread) 1 else 0, serverId)
                    )
                    if (unread) alert = true
                }
                // An exception before this point rolls the page back in endTransaction and skips
                // the cursor save below, so the page is fetched again next time.
                db.setTransactionSuccessful()
            } finally { db.endTransaction() }
            cursor = response.getString("cursor")
            prefs.edit().putString(account, cursor).apply()
            // The badge is refreshed only when this account is the one stored in MessageAlerts
            // preferences.
            if (alert && MessageAlerts.prefs(c).getString("account", null) == account) notifyMissed(c, account)
            // Keeps fetching pages until the server reports no more or the four-page limit is
            // reached.
            if (!response.getBoolean("more")) return
        }
        } finally { syncGate.unlock() }
    }

    /** Durable local fallback for events captured before the next PBX page. */
    @JvmStatic @JvmOverloads fun record(
        c: Context,
        account: String,
        id: String,
        name: String,
        number: String?,
        job: String?,
        owner: Boolean,
        kind: String,
        started: Long = System.currentTimeMillis()
    ) {
        // A blank account stores nothing and posts no notification.
        if (account.isBlank()) return
        val cleanName = CallIdentity.name(name)
        val row = ContentValues().apply {
            put("id", id); put("account", account); put("title", cleanName)
            // Unless owner is true, the number is stored empty, so such a row can only be linked
            // by syncOwner to a server record that also has an empty number.
            put("number", if (owner && number != null) number else ""); put("job", job ?: ""); put("at", started)
            put("kind", kind); put("unread", if (kind == "missed") 1 else 0)
        }
        val db = db(c)
        // A duplicate id returns -1, so recording the same event twice neither prunes nor notifies
        // again.
        if (db.insertWithOnConflict("recent", null, row, SQLiteDatabase.CONFLICT_IGNORE) == -1L) return
        // Rows are capped per account, while unacknowledged misses keep their badge.
        db.execSQL(
            "DELETE FROM recent WHERE account=? AND unread=0 AND id NOT IN " +
                "(SELECT id FROM recent WHERE account=? ORDER BY at DESC LIMIT 100)",
            arrayOf(account, account)
        )
        // Each newly stored missed call refreshes the badge count.
        if (kind == "missed") notifyMissed(c, account)
    }

    internal fun list(c: Context, account: String, missed: Boolean): List<PhoneEntry> {
        // The 100-row limit matches the pruning cap in record. rowid breaks ties between equal
        // timestamps, with the last inserted row first.
        val filter = if (missed) " AND kind='missed'" else ""
        return db(c).rawQuery(
            "SELECT title,number,job,at,kind,unread FROM recent WHERE account=?$filter ORDER BY at DESC,rowid DESC LIMIT 100",
            arrayOf(account)
        ).use { cursor ->
            buildList {
                while (cursor.moveToNext()) {
                    add(
                        PhoneEntry(
                            cursor.getString(0),
                            cursor.getString(1),
                            cursor.getString(2),
                            cursor.getLong(3),
                            cursor.getString(4),
                            cursor.getInt(5) != 0
                        )
                    )
                }
            }
        }
    }

    /**
     * The through bound is inclusive, so acknowledging up to 5,000 clears a miss at 5,000 but
     * keeps one at 5,001 badged.
     */
    internal fun acknowledge(c: Context, account: String, through: Long) {
        db(c).execSQL(
            "UPDATE recent SET unread=0 WHERE account=? AND at<=? AND unread=1",
            arrayOf(account, through)
        )
        notifyMissed(c, account)
    }

    internal fun notifyMissed(c: Context, account: String) {
        // Counts every unread row for the account, not just the latest sync, so the title and
        // badge show the total.
        val count = db(c).rawQuery(
            "SELECT count(*) FROM recent WHERE account=? AND unread=1",
            arrayOf(account)
        ).use { it.moveToFirst(); it.getInt(0) }
        val notifications = manager(c)
        // When nothing is unread the notification is removed instead of showing zero.
        if (count == 0) {
            notifications.cancel(MISSED_ID)
            return
        }
        // Runs before every post, so the channel exists even on the first missed call.
        notifications.createNotificationChannel(
            NotificationChannel(MISSED_CHANNEL, "Missed calls / Пропущенные звонки", NotificationManager.IMPORTANCE_DEFAULT)
        )
        // With setOnlyAlertOnce, recount updates to a visible notification change the number
        // without alerting again.
        notifications.notify(
            MISSED_ID,
            Notification.Builder(c, MISSED_CHANNEL)
                .setSmallIcon(R.drawable.phone_missed)
                .setColor(Color.rgb(185, 54, 66))
                .setContentTitle((if (ru(c)) "Пропущенные звонки · " else "Missed calls · ") + count)
                .setContentText("Briveno CRM")
                .setContentIntent(open(c, true))
                .setNumber(count)
                .setCategory(Notification.CATEGORY_MISSED_CALL)
                .setOnlyAlertOnce(true)
                .setAutoCancel(true)
                .build()
        )
    }

    /** Ongoing registration status notification; it alerts only once. */
    @JvmStatic fun registration(c: Context, online: Boolean): Notification {
        // Low importance keeps the ongoing status notification quiet.
        manager(c).createNotificationChannel(
            NotificationChannel(STATUS_CHANNEL, "Business phone / Рабочий телефон", NotificationManager.IMPORTANCE_LOW)
        )
        val ru = ru(c)
        val text = when {
            ru && online -> "Телефония доступна"
            ru -> "Телефония недоступна"
            online -> "Phone available"
            else -> "Phone unavailable"
        }
        // FLAG_NO_CLEAR is added after build so clear-all cannot dismiss the status notification.
        return Notification.Builder(c, STATUS_CHANNEL).apply {
            // On Android 12 and later this asks the system to show the notification immediately
            // when a foreground service uses it.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                setForegroundServiceBehavior(Notification.FOREGROUND_SERVICE_IMMEDIATE)
            }
        }
            .setSmallIcon(if (online) R.drawable.briveno_online else R.drawable.briveno_offline)
            .setColor(if (online) Color.rgb(16, 142, 91) else Color.rgb(198, 60, 70))
            .setContentTitle("Briveno CRM")
            .setContentText(text)
            .setContentIntent(open(c, false))
            .setOngoing(true)
            .setOnlyAlertOnce(true)
            .setAutoCancel(false)
            .build()
            .apply { flags = flags or Notification.FLAG_NO_CLEAR }
    }

    /** Shows the red offline registration state unless the alert service is
     *  running or the phone is online. */
    @JvmStatic fun offline(c: Context) {
        // Both conditions must be false before the red offline notification is posted.
        if (!MessageAlertService.running && !InboxHost.phoneOnline) {
            manager(c).notify(OFFLINE_ID, registration(c, false))
        }
    }

    @JvmStatic fun clearOffline(c: Context) {
        manager(c).cancel(OFFLINE_ID)
    }

    /** Removes the offline and missed-call notifications; unread rows stay
     *  in the database. */
    @JvmStatic fun clearSession(c: Context) {
        // Only notifications are cancelled, so the next notifyMissed call restores the badge from
        // the rows that are still unread.
        clearOffline(c)
        manager(c).cancel(MISSED_ID)
    }
}
