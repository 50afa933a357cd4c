/*
 * Robolectric tests of the offline week store and its sync. Each test resets the backend through
 * StubBackend, binds the technician user to WeekStore and puts a session cookie into
 * CookieManager. It then runs sync in one of three ways: directly with WeekSync.run, as a
 * JobScheduler job through syncJob, or with WeekActivity's Sync button. Results are checked in
 * WeekStore's rows and queue and in the requests the backend reports through received. The order
 * matters: bind, then sign in, then sync, so that the store has rows before a screen opens.
 * Asynchronous results are awaited with until, which keeps draining the main looper.
 */
package com.briveno.crm

import android.app.Activity
import android.app.Application
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import android.os.Looper
import android.webkit.CookieManager
import android.webkit.WebMessage
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import java.io.ByteArrayOutputStream
import java.util.UUID
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/**
 * Native graphics gives Bitmap real pixels and real JPEG encoding, so the photo test sends actual
 * image bytes.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class WeekTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val app = ApplicationProvider.getApplicationContext<Application>()
    /**
     * Every test binds this user. Its account and role are also what the page messages in the
     * bridge test must name to be accepted.
     */
    private val tomas = WeekUser("tomas", "technician")

    @Before fun stand() {
        StubBackend.await()
        // Resetting the backend clears its job data and its record of received edits and photos,
        // so each received() list starts empty.
        StubBackend.control("reset", JSONObject())
        // Forces English labels, because every text lookup below matches English strings.
        app.getSharedPreferences("field-ui", 0).edit().putBoolean("ru", false).commit()
    }

    /**
     * With null, an expired session cookie is set so the backend rejects the session. Otherwise
     * the user really signs in. All cookies are cleared first so an earlier user's session cannot
     * linger.
     */
    private fun signIn(user: String?) {
        CookieManager.getInstance().removeAllCookies(null)
        if (user == null) CookieManager.getInstance().setCookie("https://service.example", "fieldline_session=expired")
        else StubBackend.cookie("service.example", user)
    }

    /**
     * Runs fn against WeekStore's state for the bound user and returns its result. write = true is
     * needed for calls that change the store, such as append.
     */
    private fun <T> week(write: Boolean = false, fn: (WeekState) -> T) = runBlocking { WeekStore.state(app, tomas, write, fn) }
    /**
     * Checks once without waiting, so it is only useful inside until.
     */
    private fun shown(text: String) = compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()

    /**
     * Polls done for up to 20 seconds. The main looper is idled on each round because work posted
     * back to the main thread only runs when the test drains it.
     */
    private fun until(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 20_000
        while (!done()) {
            assertTrue("timed out", System.currentTimeMillis() < end)
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
    }
    /**
     * Asks the backend for the requests of the given kind it has recorded so far, as a list of
     * JSON objects.
     */
    private fun received(kind: String) = StubBackend.control("received").getJSONArray(kind).objects()

    /** Runs WeekSyncService once as JobScheduler would; returns whether it asked for a retry. */
    private fun syncJob(): Boolean {
        // A fresh service is built on each call, so no state carries over between job runs.
        val job = Robolectric.buildService(WeekSyncService::class.java).create().get()
        // onStartJob must return true, meaning the work goes on asynchronously until jobFinished
        // is called.
        assertTrue(job.onStartJob(jobParameters(7282)))
        until { shadowOf(job).isJobFinished }
        // The reschedule flag is what the service passed to jobFinished.
        return shadowOf(job).isRescheduleNeeded
    }

    /**
     * A null job extra opens the whole week. A job id opens that job.
     */
    private fun openWeek(job: String? = null): WeekActivity =
        Robolectric.buildActivity(WeekActivity::class.java, Intent(app, WeekActivity::class.java).putExtra("job", job)).setup().get()

    @Test fun syncTakesTheWeekLocksOnAnotherUserAndAsksToSignInAgain() {
        WeekStore.bind(app, tomas)
        signIn("tomas")
        // A successful sync with a valid session asks for no retry.
        assertFalse(syncJob())
        // The calendar of the weeks around today: Tomas's jobs from three days ago to six days ahead, with details.
        val rows = week { it.rows.copyJson() }
        // Rows are keyed by job id. Exactly these four jobs must fall in the synced window, with
        // none extra.
        assertEquals(setOf("J-2001", "J-2002", "J-2003", "J-2006"), rows.keys().asSequence().toSet())
        assertEquals("Boris Lemke", rows.getJSONObject("J-2002").text("customer"))
        assertEquals("480 Pine Ave, Apt 3, Clovis, CA, 93612", rows.getJSONObject("J-2002").text("address"))
        assertEquals("Replaced door gasket, tested two cycles.", rows.getJSONObject("J-2001").text("work_performed"))
        // The CRM session now belongs to someone else: the store is locked.
        signIn("dana")
        assertFalse(syncJob())
        assertNull(WeekStore.active(app))
        // An expired session: the screen's sync asks to sign in again and the store is locked.
        WeekStore.bind(app, tomas)
        signIn(null)
        openWeek()
        // Cached rows are shown before any sync, so the screen is usable offline.
        until { shown("Fridge not cooling") }
        compose.onNodeWithText("Sync").performClick()
        until { shown("Sign in to CRM again to send your saved changes.") }
        assertNull(WeekStore.active(app))
    }

    @Test fun offlineEditsAndPhotosAreShownAtOnceSentOnSyncAndConflictsKeepTheEdit() {
        WeekStore.bind(app, tomas)
        signIn("tomas")
        runBlocking { WeekSync.run(app, true) }
        val activity = openWeek()
        until { shown("Dryer makes noise") }
        compose.onNodeWithText("Fridge not cooling").performClick()
        compose.onNodeWithText("Work performed").performTextInput("Replaced fan motor")
        compose.onNodeWithText("Save").performScrollTo().performClick()
        // Saving queues exactly one operation. The edit is visible right away from local state,
        // before anything is sent.
        until { week { it.queue.length() } == 1 }
        compose.onNodeWithText("Replaced fan motor").assertExists()
        // A picked photo is stored as a JPEG and queued.
        val jpeg = ByteArrayOutputStream().also { Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.RED) }.compress(Bitmap.CompressFormat.JPEG, 90, it) }.toByteArray()
        val photo = Uri.parse("content://test.photos/1")
        shadowOf(app.contentResolver).registerInputStreamSupplier(photo) { jpeg.inputStream() }
        compose.onNodeWithText("Attach photo").performScrollTo().performClick()
        // Answers the picker that Attach photo started with the photo's URI.
        shadowOf(activity).receiveResult(shadowOf(activity).nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(photo))
        until { shown("Photos waiting to send: 1") }
        // Nothing reaches the backend before Sync is pressed.
        assertTrue(received("edits").isEmpty() && received("photos").isEmpty())
        // The sync sends the edit with the job's revision and the photo as JPEG, and folds them in.
        compose.onNodeWithText("Sync").performClick()
        // Done only when the queue is empty, the store records an update time and the
        // pending-photo line is gone.
        until { week { it.queue.length() == 0 && it.root.has("updated") } && !shown("Photos waiting to send: 1") }
        val edit = received("edits").single()
        assertEquals("Replaced fan motor", edit.getJSONObject("fields").text("work_performed"))
        // The edit carries the revision it was made against (2). Once it is accepted the job is at
        // revision 3, and that is the revision sent with the photo.
        assertEquals(2, edit.getInt("revision_before"))
        assertEquals(listOf("J-2002" to 3), received("photos").map { it.text("job") to it.getInt("revision") })
        assertEquals("Replaced fan motor", week { it.rows.getJSONObject("J-2002").text("work_performed") })
        // CRM changes the same field meanwhile: the edit is marked, kept and shown beside CRM's value.
        compose.onNodeWithText("Serial number").performTextInput("SN-1")
        compose.onNodeWithText("Save").performScrollTo().performClick()
        until { week { it.queue.length() } == 1 }
        // The backend changes the same field behind the app's back, so the next sync meets a
        // revision conflict.
        StubBackend.control("job/J-2002", JSONObject().put("appliance_serial", "SN-CRM"))
        compose.onNodeWithText("Sync").performClick()
        until { shown("Changed in CRM meanwhile") }
        compose.onNodeWithText("Serial number: SN-1 · CRM: SN-CRM").assertExists()
        // The conflicting edit stays in the queue, and the user's value, not the backend's, is
        // what the store shows.
        assertEquals("SN-1", week { it.visible("J-2002")!!.text("appliance_serial") })
        // The conflicting edit was refused, so only the first edit counts as received.
        assertEquals(1, received("edits").size)
        // Sending it anyway replaces CRM's value.
        compose.onNodeWithText("Send mine").performScrollTo().performClick()
        // Send mine clears the op's error, which lets the next sync send it again, this time
        // overwriting the backend's value.
        until { week { !it.queue.getJSONObject(0).has("error") } }
        compose.onNodeWithText("Sync").performClick()
        until { week { it.queue.length() } == 0 }
        assertEquals("SN-1", received("edits").last().getJSONObject("fields").text("appliance_serial"))
    }

    @Test fun aRejectedChangeKeepsItsErrorAndHoldsBackLaterChangesOfItsJobOnly() {
        WeekStore.bind(app, tomas)
        signIn("tomas")
        runBlocking { WeekSync.run(app, true) }
        // Each append takes the job, kind, before values, after values and op id. The blank status
        // in "a" is invalid.
        week(true) { st ->
            st.append("J-2002", "status", JSONObject().put("status", "scheduled"), JSONObject().put("status", " "), "a")
            st.append("J-2002", "work", JSONObject().put("work_performed", ""), JSONObject().put("work_performed", "Later"), "b")
            st.append("J-2003", "status", JSONObject().put("status", "scheduled"), JSONObject().put("status", "in_progress"), "c")
        }
        assertFalse(syncJob())
        // "a" keeps its error. "b" is on the same job, so it is held back unsent with no error of
        // its own (text gives "" when error is absent).
        assertEquals(listOf("a" to "invalid_value", "b" to ""), week { it.queue.objects().map { op -> op.text("id") to op.text("error") } })
        // J-2003's change went through even though J-2002 is blocked.
        assertEquals("in_progress", week { it.rows.getJSONObject("J-2003").text("status") })
        openWeek("J-2002")
        until { shown("Not sent: invalid_value") }
        compose.onNodeWithText("Discard mine").performScrollTo().performClick()
        // Discarding "a" leaves only "b", which the next job run sends.
        until { week { it.queue.length() } == 1 }
        assertFalse(syncJob())
        assertEquals("Later", week { it.rows.getJSONObject("J-2002").text("work_performed") })
    }

    @Test fun thePageWeekBridgeQueuesChangesOfTheActiveUserOnly() {
        WeekStore.bind(app, tomas)
        signIn("tomas")
        runBlocking { WeekSync.run(app, true) }
        val field = Robolectric.buildActivity(FieldActivity::class.java).setup().get()
        val web = field.web
        // Reporting the page as loaded makes the activity set up its message channel with the
        // page.
        shadowOf(web).webViewClient.onPageFinished(web, "https://fieldline.example/")
        // Answers the script evaluation with "null". runCatching keeps a missing callback from
        // failing the test.
        runCatching { shadowOf(web).lastEvaluatedJavascriptCallback.onReceiveValue("null") }
        // The last created port pair is the channel; index 1 is the page's end.
        val page = shadowOf(web).createdPorts.last()[1]
        // Merges the overrides in change into a default valid work change for J-2002. A token from
        // change is reused, otherwise a new one is made. The function waits for the reply carrying
        // that token and returns its ok flag.
        fun send(change: JSONObject): Boolean {
            val token = change.optString("token").ifEmpty { UUID.randomUUID().toString() }
            page.postMessage(WebMessage(JSONObject().put("token", token).put("account", "tomas").put("role", "technician").put("job", "J-2002")
                .put("kind", "work").put("before", JSONObject().put("work_performed", "")).put("after", JSONObject().put("work_performed", "From the page"))
                .also { msg -> change.keys().forEach { msg.put(it, change.get(it)) } }.toString()))
            until { page.receivedMessages.any { JSONObject(it).text("token") == token } }
            return JSONObject(page.receivedMessages.last { JSONObject(it).text("token") == token }).getBoolean("ok")
        }
        val token = UUID.randomUUID().toString()
        // The same token sent twice is accepted both times, but only one operation is queued.
        assertTrue(send(JSONObject().put("token", token)))
        assertTrue(send(JSONObject().put("token", token)))
        assertEquals(listOf("From the page"), week { it.queue.objects().map { op -> op.getJSONObject("after").text("work_performed") } })
        // An accepted change also opens WeekActivity on its job.
        val opened = generateSequence { shadowOf(field).nextStartedActivity }.first { it.component?.className == WeekActivity::class.java.name }
        assertEquals("J-2002", opened.getStringExtra("job"))
        // Rejected in turn: another account, another role, a field the kind does not allow,
        // billing_address, and a 4001-character value. None of them adds to the queue.
        assertFalse(send(JSONObject().put("account", "petr")))
        assertFalse(send(JSONObject().put("role", "owner")))
        assertFalse(send(JSONObject().put("kind", "edit").put("before", JSONObject().put("title", "")).put("after", JSONObject().put("title", "New"))))
        assertFalse(send(JSONObject().put("before", JSONObject().put("billing_address", "")).put("after", JSONObject().put("billing_address", "1 Main St"))))
        assertFalse(send(JSONObject().put("after", JSONObject().put("work_performed", "x".repeat(4001)))))
        assertEquals(1, week { it.queue.length() })
    }
}
