package com.briveno.sip

import android.Manifest
import android.app.Activity
import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Looper
import android.os.ParcelUuid
import android.telecom.CallEndpoint
import android.telecom.Connection
import android.telecom.ConnectionRequest
import android.telecom.TelecomManager
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.Spinner
import android.widget.TextView
import androidx.test.core.app.ApplicationProvider
import com.briveno.crm.BrivenoApplication
import com.briveno.crm.PhoneDiagnostics
import com.briveno.crm.PhoneLog
import java.io.ByteArrayInputStream
import java.lang.ref.WeakReference
import java.util.UUID
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.linphone.core.Call
import org.linphone.core.TransportType
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.ShadowTelecomManager.CallRequestMode
import org.robolectric.shadows.ShadowToast
import pbx.Pbx

@RunWith(RobolectricTestRunner::class)
class SipPhoneTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val telecom get() = shadowOf(app.getSystemService(TelecomManager::class.java))
    private val notifications get() = shadowOf(app.getSystemService(NotificationManager::class.java))
    private var service: ServiceController<SipService>? = null
    private val screens = mutableListOf<ActivityController<*>>()

    @Before fun grant() {
        Pbx.get().reset()
        // Each test is a fresh process: drop what earlier tests' apps left in process-wide fields.
        BrivenoApplication::class.java.getDeclaredField("visible").apply { isAccessible = true }.set(null, WeakReference<Activity>(null))
        PhoneLog::class.java.getDeclaredField("database").apply { isAccessible = true }.set(null, null)
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.BLUETOOTH_CONNECT,
            Manifest.permission.POST_NOTIFICATIONS, Manifest.permission.CALL_PHONE)
        telecom.setCallRequestMode(CallRequestMode.ALLOW_ALL)
    }

    @After fun stop() {
        screens.forEach { runCatching { it.pause().stop().destroy() } }
        service?.destroy()
        SipService.observer = null
        Pbx.get().reset()
    }

    private fun until(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 20_000
        while (!done()) {
            assertTrue("timed out", System.currentTimeMillis() < end)
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
    }

    private fun views(view: View): List<View> =
        listOf(view) + if (view is ViewGroup) (0 until view.childCount).flatMap { views(view.getChildAt(it)) } else emptyList()
    private fun Activity.shown() = views(window.decorView).filterIsInstance<TextView>().filter { it.isShown }
    private fun Activity.texts() = shown().map { it.text.toString() }
    private fun Activity.field(hint: String) = views(window.decorView).filterIsInstance<EditText>().single { it.hint == hint }
    private fun Activity.tap(label: String) { shown().filterIsInstance<Button>().single { it.text == label }.performClick() }

    /** Runs the service with the intent the setup screen sent (or a "register" one as it sends). */
    private fun run(intent: Intent? = null): SipService {
        service = Robolectric.buildService(SipService::class.java, intent ?: Intent(app, SipService::class.java)
            .setAction("register").putExtra("host", "pbx.example").putExtra("port", 5060).putExtra("extension", "4001")
            .putExtra("transport", "Udp").putExtra("password", "pw-4001").putExtra("technician", "t7")
            .putExtra("directory", """{"customers":[]}""")).create().startCommand(0, 1)
        until { SipService.isOnline() }
        return service!!.get()
    }

    private fun import(screen: MainActivity, bytes: ByteArray) {
        screen.tap("Import customer and job directory")
        val picker = shadowOf(screen).nextStartedActivityForResult
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.intent.action)
        val uri = Uri.parse("content://docs/" + UUID.randomUUID())
        shadowOf(screen.contentResolver).registerInputStream(uri, ByteArrayInputStream(bytes))
        shadowOf(screen).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(uri))
    }

    @Test fun manualSetupImportsGoesOnlineDialsAndControlsTheCall() {
        val screen = Robolectric.buildActivity(MainActivity::class.java).setup().also { screens += it }.get()
        import(screen, """{"customers":[{"number":"4100","name":"Anna Keller","jobs":[]}]}""".toByteArray())
        until { "Directory loaded" in screen.texts() }
        screen.field("PBX hostname or IPv4 address").setText("pbx.example")
        views(screen.window.decorView).filterIsInstance<Spinner>().single().setSelection(2) // UDP
        screen.field("SIP port").setText("5060")
        screen.field("Extension (4000–4999)").setText("4001")
        screen.field("SIP password").setText("pw-4001")
        screen.field("Technician ID for assigned jobs").setText("t7")
        screen.tap("Go online")
        val sent = shadowOf(app).nextStartedService
        assertEquals("Udp", sent.getStringExtra("transport"))
        run(sent)
        until { "SIP registered" in screen.texts() }
        assertTrue(Pbx.get().registered("4001"))

        val destination = screen.field("Extension to call (4000–4999)")
        destination.setText("5100")
        screen.tap("Call")
        assertEquals("Enter an extension from 4000 through 4999", destination.error)
        Pbx.get().register("4100")
        destination.setText("4100")
        screen.tap("Call")
        until { Pbx.get().answer("4001") }
        val session = SipService.current.session()
        session.connection.onAvailableCallEndpointsChanged(listOf(
            CallEndpoint("Earpiece", CallEndpoint.TYPE_EARPIECE, ParcelUuid(UUID.randomUUID())),
            CallEndpoint("Speaker", CallEndpoint.TYPE_SPEAKER, ParcelUuid(UUID.randomUUID()))))
        until { "Connected" in screen.texts() }
        assertTrue(screen.texts().containsAll(listOf("Anna Keller", "Hold", "Hang up", "Mute microphone", "Earpiece", "Speaker")))
        screen.tap("Mute microphone")
        assertTrue(session.call.microphoneMuted)
        screen.tap("Hold")
        until { "Resume" in screen.texts() }
        assertEquals(Call.State.Paused, session.call.state)
        screen.tap("Resume")
        until { "Connected" in screen.texts() }
        screen.tap("Hang up")
        until { "Go offline" in screen.texts() }

        screen.tap("Go offline")
        service!!.withIntent(shadowOf(app).nextStartedService).startCommand(0, 2)
        assertTrue(shadowOf(service!!.get()).isStoppedBySelf)
    }

    @Test fun setupRefusesBadDirectoriesAndSettings() {
        val screen = Robolectric.buildActivity(MainActivity::class.java).setup().also { screens += it }.get()
        import(screen, """{"customers":[{"name":"No number"}]}""".toByteArray())
        until { ShadowToast.getTextOfLatestToast() == "Could not read the JSON directory (maximum 256 KB)." }
        ShadowToast.reset()
        // Valid JSON, one byte over the limit.
        val head = """{"customers":[],"pad":""""
        import(screen, (head + "x".repeat(256 * 1024 + 1 - head.length - 2) + "\"}").toByteArray())
        until { ShadowToast.getTextOfLatestToast() == "Could not read the JSON directory (maximum 256 KB)." }
        assertTrue("No directory loaded" in screen.texts())

        screen.field("PBX hostname or IPv4 address").setText("pbx example")
        screen.field("SIP port").setText("5061")
        screen.field("Extension (4000–4999)").setText("4001")
        screen.field("SIP password").setText("pw")
        screen.tap("Go online")
        assertEquals("Enter a PBX hostname or IPv4 address, port and assigned extension.", ShadowToast.getTextOfLatestToast())
        assertNull(shadowOf(app).nextStartedService)
    }

    @Test fun telecomCarriesPlacedAndIncomingCallsAndTheNotificationAnswers() {
        val phone = run()
        Pbx.get().register("4100")
        phone.dial("4100")
        assertEquals(Connection.STATE_DIALING, phone.session().connection.state) // Telecom made the connection
        until { Pbx.get().answer("4001") }
        until { phone.session()?.connection?.state == Connection.STATE_ACTIVE }
        Pbx.get().hangUp("4001")
        until { !phone.hasCall() }

        ShadowSettings.setCanDrawOverlays(true)
        assertTrue(Pbx.get().ring("4001", "4555", "Boris Lemke", false))
        until { phone.session()?.connection != null }
        val connection = phone.session().connection
        assertEquals(Connection.STATE_RINGING, connection.state)
        connection.onShowIncomingCallUi()
        val ringing = notifications.getNotification(2)
        assertEquals("incoming", ringing.channelId)
        assertEquals("Boris Lemke", ringing.extras.getString(Notification.EXTRA_TITLE))
        assertEquals(InCallActivity::class.java.name, shadowOf(app).nextStartedActivity.component?.className)
        val answer = ringing.extras.getParcelable(Notification.EXTRA_ANSWER_INTENT, PendingIntent::class.java)!!
        screens += Robolectric.buildActivity(InCallActivity::class.java, shadowOf(answer).savedIntent).setup()
        until { connection.state == Connection.STATE_ACTIVE }
        assertEquals(Call.State.StreamsRunning, phone.session().call.state)
        Pbx.get().hangUp("4001")
        until { !phone.hasCall() }
        // Not the owner's phone: no numbers are kept; an unknown callee has no name.
        assertEquals(listOf(Triple("in", "Boris Lemke", ""), Triple("out", "", "")),
            PhoneLog.list(app, "t7", false).map { Triple(it.kind, it.title, it.number) })
    }

    @Test fun unansweredCallsAreLoggedAsDeclinedOrMissed() {
        val phone = run()
        Pbx.get().ring("4001", "4555", "", false)
        until { phone.session()?.connection != null }
        phone.session().connection.onReject()
        until { !phone.hasCall() }
        Pbx.get().ring("4001", "4556", "", false)
        until { phone.session()?.connection != null }
        Pbx.get().hangUp("4001")
        until { !phone.hasCall() }
        assertEquals(listOf("missed", "declined"), PhoneLog.list(app, "t7", false).map { it.kind })
        assertEquals(listOf(true), PhoneLog.list(app, "t7", true).map { it.unread })
    }

    @Test fun telecomFindsTheCallByItsAddressAndFailsStrangers() {
        val phone = run()
        telecom.setCallRequestMode(CallRequestMode.MANUAL)
        Pbx.get().ring("4001", "4555", "", false)
        until { telecom.allIncomingCalls.isNotEmpty() }
        val record = telecom.lastIncomingCall
        val address = record.extras.getParcelable(TelecomManager.EXTRA_INCOMING_CALL_ADDRESS, Uri::class.java)
        val connections = Robolectric.buildService(SipTelecom::class.java).create().get()
        // Requests that lost their extras: only the address is left to name the call.
        val stranger = connections.onCreateIncomingConnection(record.phoneAccount, ConnectionRequest(record.phoneAccount,
            Uri.fromParts("sip", UUID.randomUUID().toString() + "@calls.example", null), Bundle()))
        assertEquals(Connection.STATE_DISCONNECTED, stranger.state)
        val found = connections.onCreateIncomingConnection(record.phoneAccount, ConnectionRequest(record.phoneAccount, address, Bundle()))
        assertEquals(Connection.STATE_RINGING, found.state)
        assertTrue(phone.session().connection === found)
    }

    @Test fun aPhoneCrashIsRecordedAndOthersArePassedOn() {
        // Android installs its own handler before the application starts; play that, then start the app.
        val passedOn = mutableListOf<Throwable>()
        val platform = Thread.getDefaultUncaughtExceptionHandler()
        try {
            Thread.setDefaultUncaughtExceptionHandler { _, error -> passedOn += error }
            (app as BrivenoApplication).onCreate()
            fun crash(work: () -> Unit) = Thread(work).apply { start(); join() }
            crash { throw IllegalStateException("elsewhere").apply { stackTrace = arrayOf(StackTraceElement("com.briveno.crm.WeekStore", "load", "WeekStore.kt", 9)) } }
            assertTrue(PhoneDiagnostics.summary(app, false).endsWith("No recorded failure."))
            crash { SipSettings("pbx example", 5060, "4001", TransportType.Udp) }
            assertEquals(2, passedOn.size)
            val summary = PhoneDiagnostics.summary(app, false)
            assertTrue(summary, summary.startsWith("Briveno CRM 0.8.17 · Android"))
            assertTrue(summary, summary.lines()[1].endsWith("phone_crash · IllegalArgumentException · SipSettings.<init>:" +
                passedOn[1].stackTrace.first { it.className == "com.briveno.sip.SipSettings" }.lineNumber))
        } finally { Thread.setDefaultUncaughtExceptionHandler(platform) }
    }
}
