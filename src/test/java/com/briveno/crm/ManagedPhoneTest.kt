/*
 * Runs SipService in its "managed" mode against StubBackend and the Pbx singleton, and checks the
 * results the app exposes: registration, the status notification, caller names on incoming calls,
 * call log sync, restart after boot and the FieldPhoneActivity screens. stand() resets all shared
 * state before each test: backend, Pbx, the static PhoneLog database, cookies, preferences,
 * permissions and the telecom request mode. start() and open() record every controller they build
 * in services and screens, so that stop() can destroy them in a fixed order. until() is the only
 * way a test waits: each round it pumps the main looper and the compose clock, and it sleeps in
 * real time so the service's background work can move forward.
 */
package com.briveno.crm

import android.Manifest
import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.os.Looper
import android.telecom.TelecomManager
import android.webkit.CookieManager
import androidx.compose.runtime.snapshots.Snapshot
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import com.briveno.sip.InCallActivity
import com.briveno.sip.SipService
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.test.StandardTestDispatcher
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowTelecomManager.CallRequestMode
import pbx.Pbx

/**
 * Tests in this class share process-wide singletons: SipService's static state, Pbx.get() and
 * PhoneLog. For that reason the setup and teardown reset those singletons rather than only the
 * objects the class creates.
 */
@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
class ManagedPhoneTest {
    // A queuing dispatcher, so the screens' coroutines resume on the main thread as in the app.
    @get:Rule val compose = createEmptyComposeRule(StandardTestDispatcher())
    private val app = ApplicationProvider.getApplicationContext<Application>()
    /**
     * This is a getter, so every use takes a fresh shadow of the current TelecomManager. No single
     * shadow is kept across the Robolectric environment that each test rebuilds.
     */
    private val telecom get() = shadowOf(app.getSystemService(TelecomManager::class.java))
    /**
     * start() fills this list; stop() destroys each service in it after the screens are gone.
     */
    private val services = mutableListOf<ServiceController<SipService>>()
    /**
     * open() fills this list so stop() can pause, stop and destroy every screen a test left open.
     */
    private val screens = mutableListOf<ActivityController<FieldPhoneActivity>>()

    @Before fun stand() {
        // The backend is awaited before the reset control is sent, because the control needs a
        // running backend to reach.
        StubBackend.await()
        StubBackend.control("reset", JSONObject())
        Pbx.get().reset()
        // Each test is a fresh process: drop the call history helper an earlier test's app left open.
        PhoneLog::class.java.getDeclaredField("database").apply { isAccessible = true }.set(null, null)
        // Removing every cookie means a test is signed in only by its own signIn() or crmSession()
        // call.
        CookieManager.getInstance().removeAllCookies(null)
        // commit() rather than apply() writes "ru" = false synchronously, before any screen reads
        // the preference.
        app.getSharedPreferences("field-ui", 0).edit().putBoolean("ru", false).commit()
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.CALL_PHONE,
            Manifest.permission.POST_NOTIFICATIONS, Manifest.permission.BLUETOOTH_CONNECT)
        // ALLOW_ALL lets the shadow accept call requests without a step from the test. The first
        // test switches to MANUAL when it needs to hold the incoming call and accept it itself.
        telecom.setCallRequestMode(CallRequestMode.ALLOW_ALL)
    }

    @After fun stop() {
        // Screens left alive would keep this test's clock waiting in the next test.
        screens.forEach { runCatching { it.pause().stop().destroy() } }
        // So would state a finished screen wrote and nobody applied.
        Snapshot.sendApplyNotifications()
        shadowOf(Looper.getMainLooper()).idle()
        // Services are destroyed only after the screens and the queued main-thread work are
        // finished.
        services.forEach { it.destroy() }
        Pbx.get().reset()
    }

    /**
     * Signs in by giving the user a StubBackend cookie for the field host; the field-mode intent
     * uses this path.
     */
    private fun signIn(user: String) = StubBackend.cookie("crm.fieldops.example", user)

    /** Signs in to the CRM screen's way: the session and profile saved in the vault. */
    private fun crmSession(user: String, signOut: Boolean = false) = runBlocking {
        val crm = CrmClient("https://crm.example")
        val profile = crm.login(user, "$user-pass")
        OfflineCache(app, "native-session-v3", true).save("session", crm.sessionState().put("profile", profile))
        if (signOut) crm.logout()
    }

    /**
     * Polls done() until it is true, and fails with "timed out" once the deadline passes. Each
     * round idles the main looper, moves the compose clock 100 ms and sleeps 20 ms of real time.
     * With the default 20 s that is at most about 1000 rounds, so the compose clock can move by up
     * to about 100 s.
     */
    private fun until(seconds: Int = 20, done: () -> Boolean) {
        val end = System.currentTimeMillis() + seconds * 1000
        while (!done()) {
            assertTrue("timed out", System.currentTimeMillis() < end)
            shadowOf(Looper.getMainLooper()).idle()
            compose.mainClock.advanceTimeBy(100)
            Thread.sleep(20)
        }
    }

    /**
     * field = false starts the service from the saved CRM session instead of the cookie, as the
     * owner test and the refusal test show.
     */
    private fun managedIntent(user: String, field: Boolean = true) = Intent(app, SipService::class.java)
        .setAction("managed").putExtra("technician", user).putExtra("field", field)

    /**
     * startCommand(0, 1) uses flags 0 and start id 1. A later restart on the same controller, as
     * in the owner test, passes start id 2.
     */
    private fun start(intent: Intent) = Robolectric.buildService(SipService::class.java, intent).create().startCommand(0, 1)
        .also { services += it }

    /**
     * setClass points any given intent at FieldPhoneActivity, and setup() takes the activity
     * through create, start and resume before it is returned.
     */
    private fun open(intent: Intent) = Robolectric.buildActivity(FieldPhoneActivity::class.java,
        intent.setClass(app, FieldPhoneActivity::class.java)).setup().also { screens += it }.get()

    /**
     * Reads the text of the notification with id 1, the one the service updates with its status.
     */
    private fun status() = shadowOf(app.getSystemService(NotificationManager::class.java))
        .getNotification(1).extras.getString(Notification.EXTRA_TEXT)

    /**
     * tomas on the field path registers as extension 4002, and the status text changes from
     * unavailable to available. An incoming call is then held in MANUAL mode and accepted, and the
     * test polls until the connection's display name resolves to a name.
     */
    @Test fun fieldSessionRegistersThePhoneAndNamesUnknownCallers() {
        signIn("tomas")
        start(managedIntent("tomas"))
        // The status is read right after startCommand, before the first until(), so it shows the
        // state before registration.
        assertEquals("Phone unavailable", status())
        until { SipService.isOnline() }
        assertTrue(Pbx.get().registered("4002"))
        assertEquals("SIP registered", SipService.registrationStatus())
        assertEquals("Phone available", status())

        telecom.setCallRequestMode(CallRequestMode.MANUAL)
        // ring() must report true here; the call then reaches telecom asynchronously, so the next
        // line polls.
        assertTrue(Pbx.get().ring("4002", "+15595550142", "", false))
        until { telecom.allIncomingCalls.isNotEmpty() }
        val connection = telecom.allowIncomingCall(telecom.lastIncomingCall)!!
        // The caller name is set on the connection after it is accepted, so the test polls for it
        // instead of asserting once.
        until { connection.callerDisplayName == "Boris Lemke" }
    }

    /**
     * The owner first comes online from the CRM session as 4001, with an empty log and no
     * family-call readiness. A field-mode intent sent to the same running service then makes it
     * sync seven log entries and become ready for family calls.
     */
    @Test fun ownerRegistersFromTheCrmSessionAndSyncsTheCallLogInFieldMode() {
        crmSession("olga")
        val phone = start(managedIntent("olga", field = false))
        until { SipService.isOnline() }
        assertTrue(Pbx.get().registered("4001"))
        assertFalse(SipService.readyForFamilyCall("olga")) // the CRM session's phone is not the field phone
        assertTrue(PhoneLog.list(app, "olga", false).isEmpty())

        signIn("olga")
        phone.withIntent(managedIntent("olga")).startCommand(0, 2)
        // The log fills in the background after the restart, so the test waits for exactly seven
        // entries.
        until { PhoneLog.list(app, "olga", false).size == 7 }
        // Only the numbers are compared, sorted on both sides, so the order of the list read with
        // true does not matter.
        assertEquals(listOf("15595550999", "15595550177", "15592013344").sorted(),
            PhoneLog.list(app, "olga", true).map { it.number }.sorted())
        until { SipService.isOnline() && SipService.readyForFamilyCall("olga") }
    }

    /**
     * Three ways the service must stop itself: a field intent with no cookie, a CRM session that
     * was saved and then signed out, and a signed-in user (petr) with no phone assignment. After
     * all three the service is not online.
     */
    @Test fun refusedSessionsAndUnassignedPhonesStopTheService() {
        val noCookie = start(managedIntent("tomas"))
        until { shadowOf(noCookie.get()).isStoppedBySelf }
        crmSession("tomas", signOut = true)
        val signedOut = start(managedIntent("tomas", field = false))
        until { shadowOf(signedOut.get()).isStoppedBySelf }
        signIn("petr")
        val unassigned = start(managedIntent("petr"))
        until { shadowOf(unassigned.get()).isStoppedBySelf }
        assertFalse(SipService.isOnline())
    }

    @Test fun bootRestoresTheAssignedPhone() {
        signIn("tomas")
        // The boot path reads the saved account, its role and its "assignment:tomas" entry;
        // commit() makes sure they are stored before the broadcast.
        MessageAlerts.prefs(app).edit().putString("account", "tomas").putString("role", "technician").commit()
        app.getSharedPreferences("managed-phone", 0).edit().putString("assignment:tomas", "mobile").commit()
        app.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED))
        shadowOf(Looper.getMainLooper()).idle()
        // Robolectric only records started services, so the test drains the queue until it finds
        // the SipService intent. first() throws if the queue runs out before one appears.
        val restored = generateSequence { shadowOf(app).nextStartedService }
            .first { it.component?.className == SipService::class.java.name }
        assertEquals("tomas", restored.getStringExtra("technician"))
        // The recorded intent is started by hand, and the test waits for extension 4002 to
        // register.
        start(restored)
        until { SipService.isOnline() && Pbx.get().registered("4002") }
    }

    /**
     * The owner's home screen shows recent calls from the synced log, and the Missed filter hides
     * a call that was answered. The keypad starts with the number passed in the extra, and a
     * deleted digit can be typed again before the call is placed to 4100, which the Pbx registered
     * beforehand.
     */
    @Test fun ownerPhoneHomeShowsRecentsAndMissedAndDialsFromTheKeypad() {
        signIn("olga")
        start(managedIntent("olga"))
        until { SipService.isOnline() && PhoneLog.list(app, "olga", false).size == 7 }
        // Registers the extension the keypad will dial, so the outgoing call has a target.
        Pbx.get().register("4100")
        val home = open(Intent().putExtra("number", "4100"))
        until { compose.onAllNodesWithText("‹ Recent calls").fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText("‹ Recent calls").performClick()
        until { compose.onAllNodesWithText("15595550190").fetchSemanticsNodes().isNotEmpty() }
        // The PBX log's kinds read as the app's own: CDR-506 to 4002 went out, CDR-504 came in.
        assertTrue(compose.onAllNodesWithText("Outgoing · ", substring = true).fetchSemanticsNodes().isNotEmpty())
        assertTrue(compose.onAllNodesWithText("Incoming · ", substring = true).fetchSemanticsNodes().isNotEmpty())
        compose.onNodeWithText("Missed").performClick()
        // After Missed is tapped, 15595550190 disappears and 15595550999 stays, so only the second
        // counts as missed.
        until { compose.onAllNodesWithText("15595550190").fetchSemanticsNodes().isEmpty() }
        compose.onNodeWithText("15595550999").assertExists()

        compose.onNodeWithText("Keypad").performClick()
        compose.onNodeWithText("4100").assertExists()
        compose.onNodeWithContentDescription("Delete digit").performClick()
        compose.onNodeWithText("410").assertExists()
        compose.onNodeWithText("0").performClick()
        compose.onNodeWithText("Call").performClick()
        // peekNextStartedActivity returns null until the screen starts InCallActivity, so the test
        // waits for both the call and the launch before it reads the intent.
        until { SipService.hasActiveCall() && shadowOf(home).peekNextStartedActivity() != null }
        assertEquals(InCallActivity::class.java.name, shadowOf(home).nextStartedActivity.component?.className)
        // answer() is polled because the PBX side can only answer once the call has reached it.
        until { Pbx.get().answer("4001") }
    }

    /**
     * A job extra gives the technician a "Call customer" action and no keypad. Switching the phone
     * off in Settings writes false under the "tomas" key and stops SipService, and Call
     * diagnostics shows the app name with its version.
     */
    @Test fun technicianCallsTheJobCustomerSwitchesThePhoneOffAndReadsDiagnostics() {
        signIn("tomas")
        start(managedIntent("tomas"))
        until { SipService.isOnline() }
        val home = open(Intent().putExtra("job", "J-2002"))
        until { compose.onAllNodesWithText("Call customer").fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText("Keypad").assertDoesNotExist()
        compose.onNodeWithText("Call customer").performClick()
        until { SipService.hasActiveCall() && shadowOf(home).peekNextStartedActivity() != null }
        assertEquals(InCallActivity::class.java.name, shadowOf(home).nextStartedActivity.component?.className)
        until { Pbx.get().hangUp("4002") }
        until { !SipService.hasActiveCall() }

        compose.onNodeWithText("Settings").performClick()
        // onNode requires exactly one match, so this depends on Settings showing a single
        // toggleable control.
        compose.onNode(isToggleable()).performClick()
        // The default of true means the poll only ends once false has actually been written.
        until { !app.getSharedPreferences("managed-phone", 0).getBoolean("tomas", true) }
        until { shadowOf(app).nextStoppedService?.component?.className == SipService::class.java.name }
        compose.onNodeWithText("Call diagnostics").performClick()
        compose.onNodeWithText("Briveno CRM 0.8.17", substring = true).assertExists()
    }

    /**
     * A family account opening the phone screen is forwarded to FamilyDialActivity with the same
     * action, and the phone screen finishes itself.
     */
    @Test fun familyAccountsAreSentOnToFamilyDial() {
        signIn("mira")
        val home = open(Intent().setAction("com.briveno.OPEN_MISSED"))
        until { home.isFinishing }
        val next = shadowOf(home).nextStartedActivity
        assertEquals(FamilyDialActivity::class.java.name, next.component?.className)
        assertEquals("com.briveno.OPEN_MISSED", next.action)
    }
}
