/*
 * Robolectric tests of InCallActivity against SipService and the Pbx test server. Before each
 * test, register resets Pbx, grants audio and notification permissions, lets Telecom accept calls
 * and starts SipService with a register intent, which must leave it online. Each test has Pbx ring
 * extension 1001 and takes the service's session. Telecom's onShowIncomingCallUi then makes the
 * service open the call screen, and the test taps Compose controls. Results are checked on the SIP
 * call, on the session and in what Pbx recorded. settle drains the main looper and then Compose.
 * screens holds every screen opened so close can destroy it before the service. Reflection reads
 * the service's private core and that core's video window fields.
 */
package com.briveno.sip

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Looper
import android.os.ParcelUuid
import android.telecom.CallEndpoint
import android.telecom.TelecomManager
import android.view.TextureView
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.linphone.core.AudioDevice
import org.linphone.core.Call
import org.linphone.core.Core
import org.linphone.core.Reason
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.ShadowTelecomManager.CallRequestMode
import pbx.Pbx
import java.time.Duration
import java.util.UUID

/** The call screen run from its start: SipService registers 1001 with the PBX stand-in, which rings it. */
@RunWith(RobolectricTestRunner::class)
class InCallTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val app get() = RuntimeEnvironment.getApplication()
    private lateinit var phone: ServiceController<SipService>
    /**
     * Tests that destroy a screen themselves remove it here first, so close does not destroy it
     * twice.
     */
    private val screens = mutableListOf<ActivityController<InCallActivity>>()

    @Before
    fun register() {
        Pbx.get().reset()
        // English labels, because the text matchers expect them.
        app.getSharedPreferences("field-ui", Context.MODE_PRIVATE).edit().putBoolean("ru", false).commit()
        // The camera is deliberately not granted, so every video path has to go through the
        // permission request.
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.POST_NOTIFICATIONS)
        // The service opens the call screen over other apps, which needs the overlay permission.
        ShadowSettings.setCanDrawOverlays(true)
        // ALLOW_ALL makes Telecom accept the service's incoming-call requests.
        shadowOf(app.getSystemService(TelecomManager::class.java)).setCallRequestMode(CallRequestMode.ALLOW_ALL)
        // Registers extension 1001 with the server over UDP, with an empty customer directory and
        // no technician.
        phone = Robolectric.buildService(SipService::class.java, Intent("register")
            .putExtra("host", "pbx.example").putExtra("port", 5060).putExtra("extension", "1001")
            .putExtra("transport", "Udp").putExtra("password", "secret")
            .putExtra("directory", """{"customers":[]}""").putExtra("technician", "")).create().startCommand(0, 1)
        // Registration finishes on the main looper, so the looper must be drained before the
        // online check.
        settle()
        assertTrue(SipService.isOnline())
    }

    @After
    fun close() {
        // Each teardown is wrapped so that one failure does not skip the rest or the service's
        // destroy.
        screens.forEach { runCatching { it.pause().stop().destroy() } }
        phone.destroy()
    }

    /**
     * Looper work first, so callbacks posted by the SIP side have reached the UI before Compose
     * settles.
     */
    private fun settle() {
        shadowOf(Looper.getMainLooper()).idle()
        compose.waitForIdle()
    }

    /**
     * Matching only clickable nodes picks the control over plain text with the same label, such as
     * Transfer in the menu and on the confirm button.
     */
    private fun button(label: String) = compose.onNode(hasContentDescription(label) and hasClickAction())
    private fun tap(text: String) { compose.onNode(hasText(text) and hasClickAction()).performClick(); settle() }
    private fun more(item: String) { tap("More"); tap(item) }

    /**
     * The number replaces whatever is in the dialog's text field, and the dialog's Transfer button
     * confirms it.
     */
    private fun transfer(number: String) {
        more("Transfer")
        compose.onNode(hasSetTextAction()).performTextReplacement(number)
        tap("Transfer")
    }

    /** More > Start video without the camera: the user answers the permission request. */
    @Suppress("DEPRECATION")
    private fun startVideo(screen: InCallActivity, granted: Boolean) {
        more("Start video")
        // No dialog appears under Robolectric. The request is recorded, and the result is
        // delivered by calling onRequestPermissionsResult directly.
        val request = shadowOf(screen).lastRequestedPermission
        assertEquals(listOf(Manifest.permission.CAMERA), request.requestedPermissions.toList())
        // The grant has to be in place before the result arrives, because the screen checks the
        // permission again.
        if (granted) shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        val result = if (granted) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED
        screen.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(result))
        settle()
    }
    private fun shows(text: String): SemanticsNodeInteraction = compose.onNode(hasText(text, substring = true)).assertExists()
    private val service get() = SipService.current!!
    /**
     * The core is a private field of the service. window reads one of the core's private fields by
     * name.
     */
    private val core get() = SipService::class.java.getDeclaredField("core").apply { isAccessible = true }.get(service) as Core
    private fun window(name: String) = Core::class.java.getDeclaredField(name).apply { isAccessible = true }.get(core)

    /** The PBX rings 1001 and Telecom attaches its connection. */
    private fun ring(): SipService.Session {
        assertTrue(Pbx.get().ring("1001", "+4915123456", "Ana Lopez", false))
        settle()
        // The new session must still be ringing and not yet answered.
        return service.session()!!.also { assertEquals(Call.State.IncomingReceived, it.state) }
    }

    private fun open(intent: Intent): InCallActivity =
        Robolectric.buildActivity(InCallActivity::class.java, intent).setup().also { screens += it; settle() }.get()

    /** Telecom shows the ring; SipService presents the call screen over other apps. */
    private fun showRing(call: SipService.Session): InCallActivity {
        // Telecom showing the ring is what makes the service start the call screen. The started
        // intent is opened as that screen.
        call.connection.onShowIncomingCallUi()
        settle()
        return open(shadowOf(app).nextStartedActivity)
    }

    private fun answer(call: SipService.Session) {
        button("Answer").assertIsEnabled().performClick()
        settle()
        assertEquals(Call.State.StreamsRunning, call.state)
    }

    @Test
    fun answeredCallControls() {
        // Only in owner mode may the screen transfer calls; the second test checks the refusal.
        service.ownerMode = true // an owner account's phone, which may transfer calls
        val call = ring()
        val screen = showRing(call)
        shows("Ana Lopez")
        shows("+4915123456 · Incoming call")
        button("Decline").assertIsEnabled()
        answer(call)
        // 65 seconds on the looper plus one second on the Compose clock gives a duration near
        // 1:05. The substring "1:0" matches it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(65))
        compose.mainClock.advanceTimeBy(1_000)
        settle()
        shows("+4915123456 · Connected  ·  1:0")

        button("Microphone").performClick(); settle()
        // Mute must show on both the session and the SIP call.
        assertTrue(call.localMute && call.call.microphoneMuted)

        button("Keypad").performClick(); settle()
        for (key in listOf("1", "2", "#")) tap(key)
        // The server records each DTMF tone in order.
        assertEquals("12#", Pbx.get().tones("1001"))
        shows("12#")
        // A second tap closes the keypad.
        button("Keypad").performClick(); settle()

        // Telecom offers the endpoints and confirms each switch the screen asks for.
        val earpiece = CallEndpoint("Earpiece", CallEndpoint.TYPE_EARPIECE, ParcelUuid(UUID.randomUUID()))
        val speaker = CallEndpoint("Speaker", CallEndpoint.TYPE_SPEAKER, ParcelUuid(UUID.randomUUID()))
        val headset = CallEndpoint("Buds", CallEndpoint.TYPE_BLUETOOTH, ParcelUuid(UUID.randomUUID()))
        // The screen switches audio only after Telecom confirms. Each click is therefore followed
        // by onCallEndpointChanged, which then moves the SIP call's output device.
        call.connection.onAvailableCallEndpointsChanged(listOf(earpiece, speaker, headset))
        call.connection.onCallEndpointChanged(earpiece)
        settle()
        button("Speaker").assertIsEnabled().performClick()
        call.connection.onCallEndpointChanged(speaker); settle()
        assertEquals(AudioDevice.Type.Speaker, call.call.outputAudioDevice.type)
        more("Audio output")
        // The label is built from the endpoint's type and its name.
        tap("Bluetooth · Buds")
        call.connection.onCallEndpointChanged(headset); settle()
        assertEquals(AudioDevice.Type.Bluetooth, call.call.outputAudioDevice.type)

        more("Hold")
        assertEquals(Call.State.Paused, call.state)
        shows("On hold")
        more("Resume")
        assertEquals(Call.State.StreamsRunning, call.state)

        // Video asks for the camera first; the grant turns it on and the views are handed to the core.
        startVideo(screen, granted = true)
        assertTrue(service.videoActive(call))
        assertTrue(window("videoWindow") is TextureView && window("previewWindow") is TextureView)
        tap("Switch camera")
        // Switch camera moves from the front camera to the back one.
        assertEquals("Camera 0 (back)", core.videoDevice)
        more("Stop video")
        assertFalse(service.videoActive(call))
        // Stopping video takes the view back from the core.
        assertNull(window("videoWindow"))

        // The far side offers video: declined, then accepted.
        assertTrue(Pbx.get().offerVideo("1001")); settle()
        tap("Audio only")
        // Declining clears the pending offer and leaves video off.
        assertFalse(call.offer || service.videoActive(call))
        assertTrue(Pbx.get().offerVideo("1001")); settle()
        tap("Accept video")
        assertTrue(service.videoActive(call))

        more("Report")
        shows("Report saved to call diagnostics")
        // The report is kept in the phone-diagnostics preferences as the last event.
        assertTrue(app.getSharedPreferences("phone-diagnostics", Context.MODE_PRIVATE).getString("event", "")!!.startsWith("call_report"))

        transfer("+4915999999")
        assertEquals(listOf("+4915999999"), Pbx.get().transfers("1001"))
        // A completed transfer ends the session and closes the screen.
        assertNull(service.session())
        assertTrue(screen.isFinishing)
    }

    @Test
    fun declineHangUpAndOtherCalls() {
        // Opened before Telecom showed the ring, Answer waits for it.
        var call = ring()
        // Opened straight from callScreen, before Telecom showed the ring.
        var screen = open(SipService.callScreen(app, call))
        // Answer stays disabled until Telecom shows the ring.
        button("Answer").assertIsNotEnabled()
        call.connection.onShowIncomingCallUi(); settle()
        button("Answer").assertIsEnabled()
        button("Decline").performClick(); settle()
        assertEquals(Reason.Declined, call.call.reason)
        assertTrue(screen.isFinishing)
        // Destroyed now and removed from screens, so close does not destroy it again.
        screens.removeLast().pause().stop().destroy()

        call = ring()
        screen = showRing(call)
        answer(call)
        // Without the owner mode a transfer is refused; a refused camera leaves video off.
        transfer("+4915999999")
        shows("Transfer failed")
        assertTrue(Pbx.get().transfers("1001").isEmpty())
        startVideo(screen, granted = false)
        shows("Video is unavailable")
        assertFalse(service.videoActive(call))
        // Once the camera is allowed, the far side's video is accepted and its views go to the core.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        assertTrue(Pbx.get().offerVideo("1001")); settle()
        tap("Accept video")
        assertTrue(window("videoWindow") is TextureView)

        // An intent for another call's id (a stale notification) closes the screen quietly and
        // takes this call's views back from the core.
        screens.last().newIntent(Intent(app, InCallActivity::class.java).putExtra("com.briveno.sip.CALL_ID", "another"))
        settle()
        assertTrue(screen.isFinishing)
        assertNull(window("videoWindow"))
        // Closing a stale screen does not touch the call itself.
        assertEquals(Call.State.StreamsRunning, call.state)
        screens.removeLast().pause().stop().destroy()

        // Reopening from callScreen works for a call that is already answered.
        screen = open(SipService.callScreen(app, call))
        button("End call").performClick(); settle()
        // End call releases the SIP call and clears the session.
        assertEquals(Call.State.Released, call.call.state)
        assertNull(service.session())
        assertTrue(screen.isFinishing)
    }
}
