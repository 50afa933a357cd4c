/*
 * Starts an audio or video call from the chat that is currently open. start refuses the request if
 * the chat has changed, a request is already pending, or SipService.openActiveCall reports an
 * existing call. Otherwise it asks for any missing microphone or camera permission before connect
 * runs. connect checks the user's role and, for non-external peers, fetches a route. It then
 * starts the phone service if needed, polls until it is ready, dials, and opens the call screen.
 * The pending field is shared by both paths, and failures reach the user through status as an
 * English and a Russian message.
 */
package com.briveno.crm

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import androidx.activity.ComponentActivity
import androidx.activity.result.contract.ActivityResultContracts
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import com.briveno.sip.SipService
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.json.JSONObject
import java.util.concurrent.CancellationException

class ChatCall(
    private val activity: ComponentActivity,
    private val currentChat: () -> String?,
    private val status: (String, String) -> Unit
) {
    /**
     * Set from start until connect finishes or permission is refused; while it is non-null, start
     * ignores new requests.
     */
    private var pending: ChatCallTarget? = null
    private val permissions = activity.registerForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions()
    ) { _ ->
        val target = pending ?: return@registerForActivityResult
        // The result map is ignored; each permission is checked again directly.
        val granted = needed(target).all { permission ->
            activity.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED
        }
        if (!granted) {
            pending = null
            status(
                "Allow microphone access for calls and camera access for video.",
                "Для звонка разрешите микрофон, для видео также нужна камера."
            )
        } else {
            connect(target)
        }
    }

    fun start(target: ChatCallTarget) {
        // Returns silently in every case; when openActiveCall returns true, the existing call is
        // shown instead.
        if (
            currentChat() != target.conversation ||
            pending != null ||
            SipService.openActiveCall(activity)
        ) return
        pending = target
        val missing = needed(target).filter { permission ->
            activity.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED
        }
        if (missing.isEmpty()) connect(target)
        else permissions.launch(missing.toTypedArray())
    }

    private fun connect(target: ChatCallTarget) {
        activity.lifecycleScope.launch {
            try {
                // Checked again because the chat may have changed while the permission dialog was
                // open.
                if (currentChat() != target.conversation) return@launch
                val me = FieldSession.me()
                val technician = me.getString("username")
                val role = me.getString("role")
                // A failed check throws, and the generic catch below reports it; for example, role
                // "family" with an external target fails here.
                check(target.allowed(role))
                // External targets are dialed by number, so only internal peers need the extension
                // and label from family/call.
                val route = if (target.external) null else FieldSession.call(
                    "family/call", JSONObject().put("peer", target.peer)
                )
                var attempts = 0
                if (!SipService.readyForFamilyCall(technician)) {
                    status("Connecting phone…", "Подключаем телефонию…")
                    activity.getSharedPreferences("managed-phone", Context.MODE_PRIVATE).edit()
                        .putBoolean(technician, true).apply()
                    activity.startForegroundService(Intent(
                        activity, SipService::class.java
                    )
                    .setAction("managed")
                    .putExtra("technician", technician)
                    .putExtra("field", true))
                    // attempts stays 0 when the service is already ready; otherwise 45 polls of
                    // 500 ms wait about 22.5 seconds.
                    attempts = 45
                }
                // Poll every 500 ms while the phone service registers; on timeout the check below reports failure.
                while (!SipService.readyForFamilyCall(technician)) {
                    // Post-decrement lets a count of 45 allow 45 delays before the loop breaks.
                    if (attempts-- <= 0) break
                    if (
                        currentChat() != target.conversation ||
                        SipService.hasActiveCall()
                    ) return@launch
                    delay(500)
                }
                // No call is placed unless the activity is at least started and still showing the
                // same chat.
                if (
                    !activity.lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED) ||
                    currentChat() != target.conversation
                ) return@launch
                check(SipService.readyForFamilyCall(technician))
                val dialed = if (route == null) SipService.dialAsOwner(target.peer, false)
                else SipService.callFamily(
                    technician, route.getString("extension"), route.getString("label"), target.video
                )
                check(dialed)
                SipService.openActiveCall(activity)
            } catch (error: CancellationException) {
                // Rethrown so that lifecycle cancellation ends the coroutine instead of showing
                // the failure message.
                throw error
            } catch (error: Exception) {
                status(
                    "Could not start the call. Check the phone connection and try again.",
                    "Не удалось начать звонок. Проверьте подключение телефонии и повторите."
                )
            } finally {
                // Runs on every exit, including the early returns, so that start accepts the next
                // request.
                pending = null
            }
        }
    }

    /**
     * Video calls need the camera in addition to the microphone.
     */
    private fun needed(target: ChatCallTarget) = if (target.video) {
        arrayOf(Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA)
    } else arrayOf(Manifest.permission.RECORD_AUDIO)
}
