/*
 * Tests MessageAlerts together with the two runners that poll for new messages:
 * MessageAlertService, which activation starts, and MessageAlertJob, which activation schedules.
 * Each account keeps its cursors in MessageAlerts.prefs, so the first pass for an account only
 * records where it stands and later passes post one notification per new message. Those
 * notifications go to the "incoming-business-sms" or "family-chat" channel, and tapping one opens
 * the matching screen. Other tests cover role filtering, what a rejected session clears, refusal
 * without notification permission and the alert settings screen. stop() ends InboxHost and any
 * service that activate() built.
 */
package com.briveno.crm

import android.Manifest
import android.app.Application
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.job.JobScheduler
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.net.Uri
import android.os.Looper
import android.provider.Settings
import android.service.notification.StatusBarNotification
import android.webkit.CookieManager
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ApplicationProvider
import java.time.Duration
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController

@RunWith(RobolectricTestRunner::class)
class MessageAlertsTest {
    /**
     * A plain empty compose rule: only the settings test puts a screen under it.
     */
    @get:Rule val compose = createEmptyComposeRule()
    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val manager get() = app.getSystemService(NotificationManager::class.java)
    private val jobs get() = app.getSystemService(JobScheduler::class.java)
    /**
     * Set by activate() so stop() can destroy the service; a test that destroys it itself sets
     * this back to null.
     */
    private var service: ServiceController<MessageAlertService>? = null

    @Before fun stand() {
        StubBackend.await()
        StubBackend.control("reset", JSONObject())
    }

    @After fun stop() {
        InboxHost.stop()
        service?.destroy()
    }

    private fun signIn(user: String, cookie: String? = null) {
        // With no raw cookie, signs in through StubBackend; with one, writes that cookie string
        // for the host as it is. Both ways also grant POST_NOTIFICATIONS.
        if (cookie == null) StubBackend.cookie("crm.fieldops.example", user)
        else CookieManager.getInstance().setCookie("https://crm.fieldops.example", cookie)
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
    }

    /**
     * Each round moves the paused looper 50 ms and sleeps 50 ms of real time, so the two clocks
     * stay close; the default 20 s allows about 200 rounds.
     */
    private fun until(seconds: Int = 20, done: () -> Boolean) {
        val end = System.currentTimeMillis() + seconds * 1000
        while (!done()) {
            assertTrue("timed out", System.currentTimeMillis() < end)
            // The paused looper's clock moves only when told: it follows the real time here.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            Thread.sleep(50)
        }
    }

    /**
     * Keeps only the two alert channels, so a notification on any other channel never counts as an
     * alert.
     */
    private fun alerts(): List<StatusBarNotification> = manager.activeNotifications
        .filter { it.notification.channelId in setOf("incoming-business-sms", "family-chat") }

    /**
     * "android.text" is the key of Notification.EXTRA_TEXT.
     */
    private fun text(n: StatusBarNotification) = n.notification.extras.getString("android.text")

    /** Activates as FieldActivity does and runs the service that activation starts. */
    private fun activate(account: String, role: String) {
        MessageAlerts.activate(app, account, role, false)
        // Takes the service intent that activation queued and fails if the next started service is
        // anything else.
        val started = shadowOf(app).nextStartedService
        assertEquals(MessageAlertService::class.java.name, started.component?.className)
        // The service is built from that same intent, so it sees what activation put in it.
        service = Robolectric.buildService(MessageAlertService::class.java, started).create().startCommand(0, 1)
    }

    /** Runs MessageAlertJob once as JobScheduler would; returns whether it asked for a retry. */
    private fun runJob(): Boolean {
        // onStartJob must return true, which means the work finishes asynchronously. The helper
        // waits for jobFinished and returns the reschedule flag the job passed to it. 7361 is the
        // job id the other tests look up in JobScheduler.
        val job = Robolectric.buildService(MessageAlertJob::class.java).create().get()
        assertTrue(job.onStartJob(jobParameters(7361)))
        until { shadowOf(job).isJobFinished }
        return shadowOf(job).isRescheduleNeeded
    }

    @Test fun backgroundAlertsReachTheShadeOnceAndOpenTheRightPlace() {
        signIn("olga")
        activate("olga", "owner")
        // Activation must also have scheduled MessageAlertJob, as well as starting the service.
        assertNotNull(jobs.allPendingJobs.find { it.service.className == MessageAlertJob::class.java.name })
        // The first passes only store the cursors: the seeded messages are old.
        val prefs = MessageAlerts.prefs(app)
        // Both cursors are stored under keys that end in the account name, one for business
        // messages and one for family messages.
        until { prefs.contains("cursor:olga") && prefs.contains("family-cursor:olga") }
        assertTrue(alerts().isEmpty())

        // A message and a request reach the business channel with different titles and actions,
        // and the family control reaches the family-chat channel.
        StubBackend.control("message", JSONObject().put("kind", "message").put("text", "Is 3pm fine?"))
        StubBackend.control("message", JSONObject().put("kind", "request").put("name", "Anna").put("text", "Fix my oven"))
        StubBackend.control("family", JSONObject().put("from", "mira").put("to", "olga").put("text", "Call me"))
        until { alerts().size == 3 }
        // The three texts are all different, so keying by text loses no alert.
        val byText = alerts().associateBy(::text)
        // savedIntent is the intent wrapped in the notification's PendingIntent, which is what a
        // tap would start.
        fun opened(text: String) = shadowOf(byText.getValue(text).notification.contentIntent).savedIntent
        assertEquals("com.briveno.crm.OPEN_MESSAGES", opened("Is 3pm fine?").action)
        assertEquals("com.briveno.crm.OPEN_REQUESTS", opened("Fix my oven").action)
        assertEquals("Request · Anna", byText.getValue("Fix my oven").notification.extras.getString("android.title"))
        assertEquals("family-chat", byText.getValue("Call me").notification.channelId)
        // Tapping the family alert opens FieldActivity on mira's chat.
        byText.getValue("Call me").notification.contentIntent.send()
        val tapped = shadowOf(app).nextStartedActivity
        assertEquals(FieldActivity::class.java.name, tapped.component?.className)
        assertEquals("com.briveno.FAMILY_CHAT", tapped.action)
        assertEquals("mira", tapped.getStringExtra("peer"))

        // The next passes bring only what is new.
        manager.cancelAll()
        StubBackend.control("message", JSONObject().put("text", "One more"))
        until { alerts().isNotEmpty() }
        // Exactly one alert: the three earlier messages are not posted again after the shade is
        // cleared.
        assertEquals(listOf("One more"), alerts().map(::text))
    }

    /**
     * The job runs without activate(): the account and role go straight into prefs, and the
     * channels are made first. The three runs store the cursors, post one alert per new message on
     * both streams, and then post nothing; none of them asks for a retry.
     */
    @Test fun jobAlertsOncePerMessage() {
        signIn("olga")
        MessageAlerts.prefs(app).edit().putString("account", "olga").putString("role", "owner").apply()
        MessageAlerts.channels(app)
        assertFalse(runJob())
        assertTrue(alerts().isEmpty())
        StubBackend.control("message", JSONObject().put("text", "From the job"))
        StubBackend.control("family", JSONObject().put("from", "mira").put("to", "olga").put("text", "Dinner?"))
        assertFalse(runJob())
        assertEquals(setOf("From the job", "Dinner?"), alerts().map(::text).toSet())
        manager.cancelAll()
        assertFalse(runJob())
        assertTrue(alerts().isEmpty())
    }

    /**
     * A family account is alerted only to family messages. A technician is alerted only to
     * technician messages addressed to it, so "Not yours" to petr is skipped. Switching accounts
     * needs its own first run to set tomas's cursors.
     */
    @Test fun familyAccountGetsOnlyFamilyAlertsAndTechnicianOnlyItsOwn() {
        signIn("mira")
        MessageAlerts.prefs(app).edit().putString("account", "mira").putString("role", "family").apply()
        assertFalse(runJob())
        StubBackend.control("message", JSONObject().put("text", "Business only"))
        StubBackend.control("family", JSONObject().put("from", "olga").put("to", "mira").put("text", "Home at 7"))
        assertFalse(runJob())
        assertEquals(listOf("Home at 7"), alerts().map(::text))

        manager.cancelAll()
        signIn("tomas")
        MessageAlerts.prefs(app).edit().putString("account", "tomas").putString("role", "technician").apply()
        // tomas has no cursors yet, so this run only stores them, and the two messages after it
        // are the new ones.
        assertFalse(runJob())
        StubBackend.control("message", JSONObject().put("kind", "technician").put("from", "dana").put("to", "tomas").put("text", "Call first"))
        StubBackend.control("message", JSONObject().put("kind", "technician").put("from", "dana").put("to", "petr").put("text", "Not yours"))
        assertFalse(runJob())
        assertEquals(listOf("Call first"), alerts().map(::text))
    }

    /**
     * With an expired session the job asks for a retry and keeps the account. The running service
     * instead clears the account, cancels job 7361, stops itself and removes its own alerts, and
     * the notification on the unrelated "other" channel stays.
     */
    @Test fun rejectedSessionEndsAlertsAndClearsOnlyTheirNotifications() {
        signIn("olga", "fieldline_session=expired")
        MessageAlerts.channels(app)
        // Posts an alert by hand, with notification id 8380 and an intent to mira's family chat,
        // so that the clearing can be checked.
        MessageAlerts.post(app, "family-chat", 8380, JSONObject().put("id", "F-1").put("text", "old"), "Mira",
            MessageAlerts.open(app, "com.briveno.FAMILY_CHAT", 1, "mira"))
        manager.createNotificationChannel(NotificationChannel("other", "Other", NotificationManager.IMPORTANCE_LOW))
        manager.notify(5, android.app.Notification.Builder(app, "other").setSmallIcon(R.drawable.message_sync).build())
        // The job only reports the failure for a retry.
        MessageAlerts.prefs(app).edit().putString("account", "olga").putString("role", "owner").apply()
        assertTrue(runJob())
        // After the failed run the account is still stored: the job alone does not sign the user
        // out.
        assertEquals("olga", MessageAlerts.prefs(app).getString("account", null))

        activate("olga", "owner")
        // The service clears the account in the background, so the test polls for it.
        until { !MessageAlerts.prefs(app).contains("account") }
        assertNull(jobs.getPendingJob(7361))
        assertEquals(MessageAlertService::class.java.name, shadowOf(app).nextStoppedService?.component?.className)
        // Destroyed here so the last assertion sees what remains afterwards, and set to null so
        // stop() does not destroy it again.
        service?.destroy().also { service = null }
        assertEquals(listOf("other"), manager.activeNotifications.map { it.notification.channelId })
    }

    /**
     * POST_NOTIFICATIONS is never granted here. activate() with true queues no service, and a
     * service started directly stops itself and never sets running.
     */
    @Test fun withoutNotificationPermissionNothingRuns() {
        MessageAlerts.activate(app, "olga", "owner", true)
        assertNull(shadowOf(app).nextStartedService)
        val refused = Robolectric.buildService(MessageAlertService::class.java).create().startCommand(0, 1)
        assertTrue(shadowOf(refused.get()).isStoppedBySelf)
        assertFalse(MessageAlertService.running)
    }

    /**
     * The alert settings screen reports each channel's state: sound on, silent, not created yet,
     * or off. It posts a test notification for each of its two test buttons. Its switch turns
     * alerts off and on again, which cancels and reschedules job 7361 and restarts the service.
     * Its two buttons open the system screens for overlay and full-screen intent permission.
     */
    @Test fun alertSettingsSwitchChannelsTestsAndSystemScreens() {
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        MessageAlerts.prefs(app).edit().putString("account", "olga").putString("role", "owner").apply()
        manager.createNotificationChannel(NotificationChannel("incoming-business-sms", "SMS", NotificationManager.IMPORTANCE_HIGH).apply { setSound(null, null) })
        manager.createNotificationChannel(NotificationChannel("registration", "Status", NotificationManager.IMPORTANCE_NONE))
        // Registers an activity for each settings action with this package's URI, so these intents
        // resolve in Robolectric's package manager.
        for (screen in listOf(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Settings.ACTION_MANAGE_APP_USE_FULL_SCREEN_INTENT)) {
            shadowOf(app.packageManager).addResolveInfoForIntent(Intent(screen, Uri.parse("package:${app.packageName}")),
                ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "com.android.settings"; name = screen } })
        }
        Robolectric.buildActivity(
            FieldPhoneActivity::class.java,
            Intent(app, FieldPhoneActivity::class.java).putExtra("mode", "alerts").putExtra("ru", false)
        ).setup()
        compose.onNodeWithText("Sound on").assertExists() // family-chat, made by the screen
        compose.onNodeWithText("Silent").assertExists()
        compose.onNodeWithText("Channel not created yet").assertExists() // incoming calls
        compose.onNodeWithText("Off").assertExists() // registration

        // There are two "Test sound" buttons; each is scrolled into view before the click, because
        // performScrollTo is needed for nodes outside the visible area.
        compose.onAllNodesWithText("Test sound").apply { get(0).performScrollTo().performClick(); get(1).performScrollTo().performClick() }
        // Each button posts its own notification, so exactly ids 8360 and 8361 are active.
        assertEquals(setOf(8360, 8361), manager.activeNotifications.map { it.id }.toSet())

        // The only toggleable node on the screen is the alerts switch.
        compose.onNode(isToggleable()).performClick()
        assertFalse(MessageAlerts.enabled(app))
        assertNull(jobs.getPendingJob(7361))
        compose.onNode(isToggleable()).performClick()
        assertTrue(MessageAlerts.enabled(app))
        assertNotNull(jobs.getPendingJob(7361))
        // Turning alerts back on starts MessageAlertService again as well as rescheduling the job.
        assertEquals(MessageAlertService::class.java.name, shadowOf(app).nextStartedService?.component?.className)

        compose.onNodeWithText("Show calls over other apps").performClick()
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, shadowOf(app).nextStartedActivity?.action)
        compose.onNodeWithText("Allow full-screen incoming calls").performClick()
        assertEquals(Settings.ACTION_MANAGE_APP_USE_FULL_SCREEN_INTENT, shadowOf(app).nextStartedActivity?.action)
    }
}
