/*
 * Runs one attempt to place a family call. It verifies the signed-in account and role through
 * FieldSession, marks the account in shared preferences, starts SipService in the foreground and
 * polls until it is ready. It then resolves the dial target and hands it to SipService before
 * opening the call screen. The pending, note and digits states are shared with the caller's UI.
 * Pending stays true for the whole attempt, and any failure other than cancellation ends in one
 * localized message.
 */
package com.briveno.crm

import android.content.Context
import android.content.Intent
import androidx.compose.runtime.MutableState
import com.briveno.sip.SipService
import java.util.concurrent.CancellationException
import kotlinx.coroutines.delay
import org.json.JSONObject

// Starts a family call from the account phone: checks the signed-in account,
// brings up the managed SIP service and dials either a peer or typed digits.
internal class FamilyDialCall(
    private val activity: FamilyDialActivity,
    private val peer: String,
    private val wantVideo: Boolean,
    private val pending: MutableState<Boolean>,
    private val account: MutableState<String>,
    private val ru: Boolean,
    private val note: MutableState<String>,
    private val digits: MutableState<String>
) {
    suspend fun start() {
        pending.value = true
        try {
            val me = FieldSession.me()
            // Both the username match and one of the three roles are needed; otherwise require
            // throws, which leads to the generic failure message.
            val allowed = me.getString("username") == account.value &&
                me.getString("role") in setOf("family", "owner", "dispatcher")
            require(allowed)
            activity.getSharedPreferences("managed-phone", Context.MODE_PRIVATE).edit()
                .putBoolean(account.value, true).apply()
            activity.startForegroundService(
                Intent(activity, SipService::class.java)
                    .setAction("managed")
                    .putExtra("technician", account.value)
                    .putExtra("field", true)
            )
            note.value = localize(ru, "Подключаем телефон…", "Connecting phone…")
            // Wait up to 45 half-second steps for the SIP account to come online.
            var tries = 0
            // Because tries++ compares the old value, at most 45 delays run, about 22.5 seconds,
            // and readiness is checked once more after the loop.
            while (!SipService.readyForFamilyCall(account.value) && tries++ < 45) delay(500)
            if (!SipService.readyForFamilyCall(account.value)) error("offline")
            val target = if (peer.isNotEmpty()) {
                // The reply must carry extension and label, or getString below throws into the
                // failure path.
                FieldSession.call("family/call", JSONObject().put("peer", peer))
            } else {
                // Without a peer, the typed digits are dialed directly.
                JSONObject()
                    .put("extension", digits.value)
                    .put("label", digits.value)
            }
            val extension = target.getString("extension")
            val label = target.getString("label")
            check(
                SipService.callFamily(
                    account.value,
                    extension,
                    label,
                    wantVideo
                )
            ) { "dial" }
            SipService.openActiveCall(activity)
            activity.finish()
        } catch (error: CancellationException) {
            // Rethrown so that cancellation is not shown as a failed call; finally still clears
            // pending.
            throw error
        } catch (_: Exception) {
            note.value = localize(
                ru,
                "Не удалось начать звонок. Проверьте подключение и повторите.",
                "Could not start the call. Check the connection and try again."
            )
        } finally {
            pending.value = false
        }
    }
}

private fun localize(ru: Boolean, ruText: String, enText: String): String = if (ru) ruText else enText
