/*
 * Tests three rules outside the screens. The first is how a customer outbox keeps, marks and
 * replaces drafts during one sync round. The second is whether the background draft job asks to be
 * rescheduled when it is offline or signed in as another account. The third is when the voice
 * detector reports an interruption and a finished utterance. The first and third tests use only
 * in-memory objects. The job test uses StubBackend, and it shares the session and outbox cache
 * names with the screen tests.
 */
package com.briveno.crm

import android.app.Application
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class CrmRulesTest {
    /**
     * The load and store lambdas share one captured variable, starting at null. Saved drafts
     * therefore persist only for this outbox instance, with no file behind them.
     */
    private fun memoryOutbox(): CustomerOutbox {
        var stored: JSONObject? = null
        return CustomerOutbox({ stored }, { stored = it })
    }

    @Test fun syncRoundEndsOnAServerErrorAfterMarkingA422() = runBlocking {
        val outbox = memoryOutbox()
        for (name in listOf("A", "B", "C")) outbox.save(JSONObject().put("name", name))
        // The cast fails if sync returns normally or throws something other than ApiFailure, so
        // the test also proves the 503 escapes the round.
        val failure = runCatching {
            outbox.sync { fields, _ ->
                when (fields.getString("name")) {
                    "B" -> throw ApiFailure(422, "invalid_name")
                    "C" -> throw ApiFailure(503, "busy")
                    else -> JSONObject()
                }
            }
        }.exceptionOrNull() as ApiFailure
        assertEquals(503, failure.status)
        // A was sent and stays removed; B is marked; C waits for the next round.
        val left = outbox.pending()
        // Order follows saving order. B keeps its place even though it was rejected, while C was
        // never tried because the round stopped at the 503.
        assertEquals(listOf("B", "C"), left.map { it.getJSONObject("fields").getString("name") })
        assertEquals("invalid_name", left[0].getString("error"))
        assertFalse(left[1].has("error"))
        // Only a rejected draft can be replaced by its edit; a waiting one cannot.
        assertTrue(runCatching { outbox.save(JSONObject().put("name", "C2"), left[1].getString("key")) }.isFailure)
        // Replacing B with Bea moves the edit to the back. The queue goes from B, C to C, Bea, so
        // a fixed draft is retried after the ones already waiting.
        outbox.save(JSONObject().put("name", "Bea"), left[0].getString("key"))
        assertEquals(listOf("C", "Bea"), outbox.pending().map { it.getJSONObject("fields").getString("name") })
    }

    /**
     * Two runs of the same job differ only in network and in which account the stored session
     * belongs to. The first expects a reschedule, the second none.
     */
    @Test fun draftJobRetriesWhenOfflineAndSkipsAnotherAccount() {
        StubBackend.await()
        StubBackend.control("reset", JSONObject())
        val app = ApplicationProvider.getApplicationContext<Application>()
        val session = CrmClient(CRM_ORIGIN)
        val profile = runBlocking { session.login("tomas", "tomas-pass") }
        // The job reads the session from this cache name and the draft from an outbox key built
        // from origin, role and username. Both must match what the app writes.
        OfflineCache(app, "native-session-v3", true).save("session", session.sessionState().put("profile", profile))
        val outbox = OfflineCache(app, "outbox|$CRM_ORIGIN|technician|tomas", true)
        runBlocking { CustomerOutbox(outbox).save(JSONObject().put("name", "Off Line").put("phone", "5595550140")) }
        fun run(): Boolean {
            // A fresh service instance per run, so the finished and reschedule flags from the
            // previous run do not carry over.
            val job = Robolectric.buildService(DraftSyncJob::class.java).create().get()
            job.onStartJob(jobParameters(7143))
            // Twenty-second wall-clock deadline. The main looper is idled on each pass so that
            // work the job posts there can finish it.
            val end = System.currentTimeMillis() + 20_000
            while (!shadowOf(job).isJobFinished) {
                assertTrue(System.currentTimeMillis() < end)
                shadowOf(Looper.getMainLooper()).idle()
                Thread.sleep(20)
            }
            return shadowOf(job).isRescheduleNeeded
        }
        // These proxy properties point HTTPS at a local port so requests fail, which is the
        // offline case. The finally block clears them so later tests reach the backend.
        System.setProperty("https.proxyHost", "127.0.0.1"); System.setProperty("https.proxyPort", "9")
        try { assertTrue(run()) } finally { System.clearProperty("https.proxyHost"); System.clearProperty("https.proxyPort") }
        // The server answers for another account than the stored profile: nothing is sent, no retry.
        val other = CrmClient(CRM_ORIGIN).apply { runBlocking { login("dana", "dana-pass") } }
        // Dana's server session is stored with Tomas's profile, so the account the server reports
        // differs from the stored profile.
        OfflineCache(app, "native-session-v3", true).save("session", other.sessionState().put("profile", profile))
        assertFalse(run())
        assertEquals(1, runBlocking { CustomerOutbox(outbox).pending() }.size)
        assertTrue(StubBackend.control("received").getJSONArray("customers").length() == 0)
    }

    @Test fun vadSendsAFinishedUtteranceAndTellsOnlyALoudLongOneOverTheAssistant() {
        // The feed calls take a frame, a level and a flag. They return a pair of interrupt flag
        // and optional finished utterance.
        val vad = NativeVad()
        val loud = ShortArray(320) { 8_000 }
        val quiet = ShortArray(320)
        // Echo-level input while the assistant talks is ignored.
        repeat(50) { assertEquals(Pair(false, null), vad.feed(loud, 0.05, true)) }
        // Loud speech over the assistant interrupts it once, then ends as an utterance after a pause.
        val events = (1..30).map { vad.feed(loud, 0.25, true) } + (1..40).map { vad.feed(quiet, 0.0, false) }
        // Thirty loud frames produce exactly one interrupt, not one per frame.
        assertEquals(1, events.count { it.first })
        val sent = events.mapNotNull { it.second }.single()
        // The size is checked against a range, not an exact count. Thirty loud and forty quiet
        // frames were fed, seventy in all.
        assertTrue(sent.size in 70..80)
        // A blip too short for speech is dropped.
        val blip = (1..4).map { vad.feed(loud, 0.25, false) } + (1..40).map { vad.feed(quiet, 0.0, false) }
        // Four loud frames followed by the same forty quiet ones yield no utterance.
        assertNull(blip.firstNotNullOfOrNull { it.second })
    }
}
