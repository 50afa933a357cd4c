/*
 * Keeps the latest crash and the latest event in private shared preferences and turns them into a
 * plain-text report. record builds a line from the stage, the exception class and the first app
 * stack frame, and stores it with a timestamp. summary reads both entries back and adds the newest
 * system-reported crash or ANR on Android 11 and later. If nothing is found, it falls back to a
 * placeholder line.
 */
package com.briveno.crm

import android.app.ActivityManager
import android.app.ApplicationExitInfo
import android.content.Context
import android.os.Build
import java.text.DateFormat
import java.util.Date

object PhoneDiagnostics {
    /** A crash is committed synchronously; other events are applied asynchronously. */
    @JvmStatic
    @JvmOverloads
    fun record(context: Context, stage: String, error: Throwable? = null, crash: Boolean = false) {
        // Any exception while recording is swallowed, so this call never throws into the caller.
        runCatching {
            val prefs = context.getSharedPreferences("phone-diagnostics", Context.MODE_PRIVATE)
            // A missing error, or a trace with no com.briveno. frame, gives an empty suffix.
            val origin = error?.stackTrace?.firstOrNull { item ->
                item.className.startsWith("com.briveno.")
            }?.let { " · ${it.className.substringAfterLast('.')}.${it.methodName}:${it.lineNumber}" } ?: ""
            // A stage of "sync" with an IOException gives "sync · IOException" plus the origin; a
            // null error leaves only the stage.
            val failure = listOfNotNull(stage, error?.javaClass?.simpleName).joinToString(" · ") + origin
            val kind = if (crash) "crash" else "event"
            // Each kind keeps only one value, so a new record overwrites the previous one.
            val edit = prefs.edit().putString(kind, failure).putLong("${kind}_at", System.currentTimeMillis())
            if (crash) edit.commit() else edit.apply()
        }
    }

    fun summary(context: Context, ru: Boolean): String {
        val prefs = context.getSharedPreferences("phone-diagnostics", Context.MODE_PRIVATE)
        val lines = mutableListOf(
            "Briveno CRM 0.8.17 · Android ${Build.VERSION.RELEASE} (API ${Build.VERSION.SDK_INT})"
        )
        listOf("crash", "event").forEach { kind ->
            prefs.getString(kind, null)?.let { value ->
                val stamp = prefs.getLong("${kind}_at", 0)
                lines += "${stamp.stamp()} · $value"
            }
        }
        // Most recent crash, native crash or ANR exit reported by the system.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) runCatching {
            val manager = context.getSystemService(ActivityManager::class.java)
            // Pid 0 matches any process; up to 8 newest exit records are checked, newest first.
            manager.getHistoricalProcessExitReasons(context.packageName, 0, 8).firstOrNull {
                it.reason in setOf(
                    ApplicationExitInfo.REASON_CRASH,
                    ApplicationExitInfo.REASON_CRASH_NATIVE,
                    ApplicationExitInfo.REASON_ANR,
                )
            }?.let { exit ->
                val label = when (exit.reason) {
                    ApplicationExitInfo.REASON_ANR -> "ANR"
                    ApplicationExitInfo.REASON_CRASH_NATIVE -> "native crash"
                    else -> "Android crash"
                }
                lines += "${exit.timestamp.stamp()} · $label"
            }
        }
        // A list holding only the header means no failure was found.
        if (lines.size == 1) lines += if (ru) "Сведений об ошибке пока нет." else "No recorded failure."
        return lines.joinToString("\n")
    }

    /**
     * Formats in the default locale, with a short date and a medium time.
     */
    private fun Long.stamp(): String =
        DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.MEDIUM).format(Date(this))
}
