/*
 * Connects a WebView page to native week-schedule storage over a message channel. install runs a
 * bundled script, keeps one channel end as the current port and posts the other to the page. Each
 * incoming JSON message is either an open handshake, checked against the active user's account and
 * role, or a change request that applyChange validates and records. Replies echo the token with an
 * ok flag, and saved receives the job on success.
 */
package com.briveno.crm

import android.content.Context
import android.net.Uri
import android.webkit.WebMessage
import android.webkit.WebMessagePort
import android.webkit.WebView
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.json.JSONObject

class WeekBridge(
    private val c: Context,
    private val scope: CoroutineScope,
) {
    /**
     * Only the port stored here gets answers, so messages from a replaced or closed port stop at
     * the port check.
     */
    private var port: WebMessagePort? = null

    fun install(
        web: WebView,
        trusted: () -> Boolean,
        saved: (String) -> Unit,
    ) {
        if (!trusted()) return
        // Closing first makes the previous channel stop answering before the new one is created.
        close()
        val source = c.assets.open("week-bridge.js")
            .bufferedReader()
            .use { it.readText() }
        web.evaluateJavascript(source) {
            // Trust is checked again here, after the script callback, rather than relying only on
            // the check at entry.
            if (!trusted()) return@evaluateJavascript
            val channel = web.createWebMessageChannel()
            val current = channel[0]
            port = current
            current.setWebMessageCallback(object : WebMessagePort.WebMessageCallback() {
                override fun onMessage(main: WebMessagePort, msg: WebMessage) {
                    val raw = msg.data ?: return
                    // Messages longer than 48,000 characters, or arriving from a replaced port or
                    // while untrusted, are dropped without any reply.
                    if (port != main || !trusted() || raw.length > 48_000) return
                    scope.launch {
                        val data = runCatching { JSONObject(raw) }.getOrNull() ?: return@launch
                        val token = data.text("token")
                        val job = data.text("job")
                        // Handshake: reports whether the page's account and role match the active user.
                        if (data.optBoolean("open")) {
                            val user = WeekStore.active(c)
                            val ok = user != null &&
                                user.name == data.text("account") &&
                                user.role == data.text("role") &&
                                job.length <= 200
                            main.postMessage(WebMessage(JSONObject().put("token", token).put("ok", ok).toString()))
                            if (ok) saved(job)
                            return@launch
                        }
                        // Any parse or validation exception counts as a failed change, while
                        // cancellation is rethrown so the coroutine still stops.
                        val ok = try {
                            applyChange(data, token, job)
                        } catch (e: CancellationException) {
                            throw e
                        } catch (e: Exception) {
                            false
                        }
                        // applyChange suspends, so the port and trust are rechecked here and no
                        // reply is sent if close or a new install ran meanwhile.
                        if (port == main && trusted()) {
                            main.postMessage(WebMessage(JSONObject().put("token", token).put("ok", ok).toString()))
                            if (ok) saved(job)
                        }
                    }
                }
            })
            web.postWebMessage(
                WebMessage("briveno-week-v1", arrayOf(channel[1])),
                Uri.parse("https://fieldline.example"),
            )
        }
    }

    fun close() {
        port?.close()
        port = null
    }

    private suspend fun applyChange(data: JSONObject, token: String, job: String): Boolean {
        // Only canonical UUID text passes: malformed input makes fromString throw, which is caught
        // as a failure, and an uppercase token fails the comparison.
        if (UUID.fromString(token).toString() != token) return false
        val user = WeekStore.active(c) ?: return false
        if (user.name != data.text("account") || user.role != data.text("role") || user.role !in WeekStore.roles) return false
        val kind = data.text("kind")
        val after = data.getJSONObject("after")
        val before = data.getJSONObject("before")
        // Editable fields per kind, mapped to their maximum length.
        val allowed = when (kind) {
            "work" -> mapOf(
                "work_performed" to 4000,
                "appliance_serial" to 120,
                "service_by" to 120,
                "repair_location" to 300,
            ) + if (user.role == "technician") {
                emptyMap()
            } else {
                mapOf("billing_address" to 400, "invoice_service_address" to 400)
            }
            "status" -> mapOf("status" to 30)
            "edit" -> {
                if (user.role == "technician") return false
                mapOf("title" to 200, "starts_at" to 80)
            }
            else -> return false
        }
        val keys = after.keys().asSequence().toSet()
        // before and after must hold the same non-empty key set, such as {status} in both; an
        // extra or missing key rejects the change.
        if (keys.isEmpty() || keys != before.keys().asSequence().toSet()) return false
        // Each key must be allowed for the kind and hold a string within its limit, so a
        // 4,001-character work_performed is rejected.
        if (keys.any { it !in allowed || after.get(it) !is String || after.text(it).length > allowed.getValue(it) }) return false
        // An unknown job makes require throw, which is reported as failure, and a repeated token
        // appends nothing but still returns true.
        WeekStore.state(c, user, true) { current ->
            require(current.rows.has(job))
            if (current.operation(token) == null) {
                current.append(job, kind, before, after, token)
            }
        }
        WeekSync.schedule(c)
        return true
    }
}
