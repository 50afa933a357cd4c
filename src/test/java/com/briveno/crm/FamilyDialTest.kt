package com.briveno.crm

import android.Manifest
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Looper
import android.telecom.TelecomManager
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.performClick
import com.briveno.sip.InCallActivity
import com.briveno.sip.SipService
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.linphone.core.Call
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.android.controller.ServiceController
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowTelecomManager.CallRequestMode
import pbx.Pbx
import java.time.Duration
import kotlinx.coroutines.test.StandardTestDispatcher

/** Family calls run from FamilyDialActivity's start: mira (family, 4003) calls through the managed phone and the PBX. */
@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h800dp")
class FamilyDialTest {
    // A queuing test dispatcher, so the screen's coroutines resume on the main thread as in the app
    // (the default unconfined one resumes them on the network thread).
    @get:Rule val compose = createEmptyComposeRule(StandardTestDispatcher())
    private val app get() = RuntimeEnvironment.getApplication()
    private var screen: ActivityController<FamilyDialActivity>? = null
    private var phone: ServiceController<SipService>? = null

    @Before
    fun signIn() {
        StubBackend.await()
        Pbx.get().reset()
        Pbx.get().register("4001") // olga's phone, played by the test
        app.getSharedPreferences("field-ui", Context.MODE_PRIVATE).edit().putBoolean("ru", false).commit()
        shadowOf(app).grantPermissions(Manifest.permission.CALL_PHONE, Manifest.permission.POST_NOTIFICATIONS)
        shadowOf(app.getSystemService(TelecomManager::class.java)).setCallRequestMode(CallRequestMode.ALLOW_ALL)
        StubBackend.cookie("crm.fieldops.example", "mira")
    }

    @After
    fun close() {
        runCatching { screen?.pause()?.stop()?.destroy() }
        phone?.destroy()
        // Runs what the teardown posted: a dispatch of Compose's static main dispatcher dropped
        // with the looper would leave later tests' snapshot changes unapplied.
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun until(seconds: Int = 30, done: () -> Boolean) {
        val end = System.currentTimeMillis() + seconds * 1000
        while (!done()) {
            assertTrue("timed out", System.currentTimeMillis() < end)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            compose.mainClock.advanceTimeBy(100) // the screen's coroutines run on the test clock
            Thread.sleep(20)
        }
    }

    private fun open(intent: Intent): FamilyDialActivity =
        Robolectric.buildActivity(FamilyDialActivity::class.java, intent).setup().also { screen = it }.get()

    private fun node(text: String) = compose.onNode(hasText(text) and hasClickAction())
    private fun tap(text: String) = node(text).performClick()
    private fun shows(text: String, substring: Boolean = false) =
        compose.onAllNodes(hasText(text, substring)).fetchSemanticsNodes().isNotEmpty()

    /** Runs the managed phone that FamilyDialCall starts, as Android would. */
    private fun runPhone() {
        until { shadowOf(app).peekNextStartedService() != null }
        val started = shadowOf(app).nextStartedService
        assertEquals("managed", started.action)
        assertEquals("mira", started.getStringExtra("technician"))
        phone = Robolectric.buildService(SipService::class.java, started).create().startCommand(0, 1)
    }

    /** The core's call of the active session: where it went and with which media. */
    private fun activeCall(): Call {
        val session = SipService::class.java.getDeclaredField("session").apply { isAccessible = true }.get(SipService.currentContext())
        return session.javaClass.getDeclaredField("call").apply { isAccessible = true }.get(session) as Call
    }

    @Test
    fun contactScreenCallsThePeerByVideoOnceThePhoneRegisters() {
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA)
        val activity = open(Intent().putExtra("peer", "olga"))
        until { shows("olga") && shows("Video") }
        node("Video").assertIsEnabled()
        assertFalse(shows("Recents")) // a fixed peer has no tabs
        tap("Video")
        until { shows("Connecting phone…") }
        runPhone()
        // The route from family/call is olga's extension; the played phone answers mira's call.
        until { Pbx.get().answer("4003") }
        until { activity.isFinishing }
        assertEquals(InCallActivity::class.java.name, shadowOf(app).nextStartedActivity.component?.className)
        until { activeCall().state == Call.State.StreamsRunning }
        assertEquals("4001", activeCall().remoteAddress.username)
        assertTrue(activeCall().currentParams.isVideoEnabled)
    }

    @Test
    fun withoutAPeerTheTabsListTheAccountsCallsAndTheKeypadDialsAFamilyNumber() {
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        val now = System.currentTimeMillis()
        PhoneLog.record(app, "olga", "f3", "Tomas Reyes", "4002", null, true, "missed", now)
        PhoneLog.record(app, "mira", "f1", "Olga Brivenko", "4001", null, true, "out", now - 60_000)
        PhoneLog.record(app, "mira", "f2", "Dana Whitfield", "2501", null, true, "missed", now - 30_000)
        val notes = app.getSystemService(NotificationManager::class.java)
        assertEquals("Missed calls · 1", notes.activeNotifications.single().notification.extras.getString("android.title"))
        open(Intent("com.briveno.OPEN_MISSED"))
        until { shows("Dana Whitfield · 2501") }
        assertTrue(shows("Missed · ", true))
        // Showing the missed call marks it seen and takes its notification away.
        until { notes.activeNotifications.isEmpty() }
        assertFalse(PhoneLog.list(app, "mira", true).single().unread)
        assertFalse(shows("Olga Brivenko · 4001")) // not missed
        assertFalse(shows("Tomas Reyes", true)) // another account's call
        tap("Recents")
        until { shows("Olga Brivenko · 4001") }
        assertTrue(shows("Outgoing · ", true))
        assertFalse(shows("Tomas Reyes", true))
        tap("Keypad")
        until { shows("—") }
        "400".forEach { tap(it.toString()) }
        node("Call").assertIsNotEnabled() // three digits are no family number
        "15".forEach { tap(it.toString()) } // the fifth digit is refused
        until { shows("4001") }
        node("Call").assertIsEnabled()
        tap("Call")
        runPhone()
        until { Pbx.get().answer("4003") }
        until { SipService.hasActiveCall() && activeCall().state == Call.State.StreamsRunning }
        assertEquals("4001", activeCall().remoteAddress.username)
        assertFalse(activeCall().currentParams.isVideoEnabled)
    }

    @Test
    @Suppress("DEPRECATION") // onRequestPermissionsResult plays the system permission dialog
    fun deniedPermissionAndOfflinePhoneShowTheirMessages() {
        val activity = open(Intent().putExtra("peer", "olga"))
        until { shows("Call") && shows("olga") }
        tap("Video")
        val request = shadowOf(activity).lastRequestedPermission
        assertEquals(listOf(Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA), request.requestedPermissions.toList())
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
            intArrayOf(PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED))
        until { shows("Calls need microphone access. Video also needs the camera.") }
        assertNull(shadowOf(app).nextStartedService)
        // With the microphone granted an audio call starts, but the phone never comes online.
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        tap("Call")
        until { shows("Connecting phone…") }
        until(40) { shows("Could not start the call. Check the connection and try again.") }
        node("Call").assertIsEnabled()
        assertFalse(activity.isFinishing)
    }
}
