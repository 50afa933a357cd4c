/*
 * Drives MainActivity end to end under Robolectric and Compose testing against StubBackend, which
 * is reset before each test. The helpers poll the semantics tree until a condition holds or twenty
 * seconds pass. Each pass advances the Compose test clock and idles the main looper, so screen
 * coroutines and network results both get to run. The tests cover sign-in and session restore,
 * per-role tabs and offline snapshots, and customer drafts synced by the job and the screen loop.
 * They also cover the voice assistant and its approvals, development tasks with notifications, and
 * the language and notification permission toggles.
 */
package com.briveno.crm

import android.Manifest
import android.app.Application
import android.app.NotificationManager
import android.app.job.JobScheduler
import android.content.pm.PackageManager
import android.os.Looper
import android.speech.tts.TextToSpeech
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.test.StandardTestDispatcher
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
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowAudioRecord
import org.robolectric.shadows.ShadowTextToSpeech
import java.io.File

@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w1000dp-h1600dp")
class CrmScreenTest {
    /**
     * The rule gets a StandardTestDispatcher, so queued effect work waits for the helpers to
     * advance the clock instead of running on its own.
     */
    @get:Rule val compose = createEmptyComposeRule(StandardTestDispatcher())
    private val app = ApplicationProvider.getApplicationContext<Application>()
    /**
     * A getter, so each access opens the cache again and sees what the activity or a logout has
     * just written.
     */
    private val vault get() = OfflineCache(app, "native-session-v3", true)

    /**
     * Resetting before each test keeps the received lists and account state from leaking between
     * tests.
     */
    @Before fun stand() {
        StubBackend.await()
        StubBackend.control("reset", JSONObject())
    }

    // Opening checks for updates; the stand-in always offers one, which is put off.
    private fun open(): ActivityController<MainActivity> = Robolectric.buildActivity(MainActivity::class.java).setup().also {
        waitFor("Позже")
        click("Позже")
        // Waiting until the update prompt is gone keeps later clicks from hitting the dialog.
        until { !shown("Позже") }
    }
    /**
     * Matches by substring, so a label such as "Аудио " also matches longer texts that contain it.
     */
    private fun shown(text: String) = compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()
    /**
     * The step is raised to at least 16 ms per pass, so even the default of zero moves the clock.
     * On timeout the message lists every visible text.
     */
    private fun until(step: Long = 0, done: () -> Boolean) {
        val end = System.currentTimeMillis() + 20_000
        while (!done()) {
            assertTrue("timed out on: " + screen(), System.currentTimeMillis() < end)
            // Moving the test clock also runs the screen's coroutines that came back from the network.
            compose.mainClock.advanceTimeBy(step.coerceAtLeast(16))
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
    }
    private fun screen() = runCatching {
        // Walks the tree breadth-first, one level per sequence element, and stops when a level has
        // no children. Any failure gives an empty list, so the timeout message itself never
        // throws.
        compose.onAllNodes(isRoot()).fetchSemanticsNodes().flatMap { root -> generateSequence(listOf(root)) { l -> l.flatMap { it.children }.ifEmpty { null } }.flatten() }
            .mapNotNull { it.config.getOrNull(SemanticsProperties.Text)?.joinToString() }
    }.getOrDefault(emptyList())
    private fun waitFor(text: String) = until { shown(text) }
    private fun click(text: String) {
        // Waits until exactly one node has this exact text and it is not disabled. When there are
        // none or several, singleOrNull gives null, the comparison is false and polling goes on.
        until { compose.onAllNodesWithText(text).fetchSemanticsNodes().singleOrNull()?.config?.contains(SemanticsProperties.Disabled) == false }
        compose.onNodeWithText(text).performClick()
    }
    /**
     * Finds an editable node whose text contains the field label and types into it. The input is
     * added to what the field already holds.
     */
    private fun type(field: String, text: String) = compose.onNode(hasSetTextAction() and hasText(field, substring = true)).performTextInput(text)
    private fun received(kind: String) = StubBackend.control("received").getJSONArray(kind).objects()
    /**
     * Uses the same outbox key form as the job test, so it reads the drafts the screen saved for
     * that user.
     */
    private fun outbox(user: String) = runBlocking { CustomerOutbox(OfflineCache(app, "outbox|$CRM_ORIGIN|technician|$user", true)).pending() }

    private fun signIn(user: String): ActivityController<MainActivity> = open().also {
        waitFor("Войти")
        type("Имя пользователя", user)
        type("Пароль", "$user-pass")
        click("Войти")
        // The sign-out button is the signal that sign-in finished.
        waitFor("Выйти")
    }

    @Test fun signInRestoreAndSignOut() {
        val first = open()
        waitFor("Войти")
        type("Имя пользователя", "tomas")
        type("Пароль", "wrong")
        click("Войти")
        waitFor("Сервис временно недоступен. Попробуйте ещё раз")
        // Still holds "wrong"; clearing keeps the next input from joining it.
        compose.onNode(hasSetTextAction() and hasText("Пароль", substring = true)).performTextClearance()
        type("Пароль", "tomas-pass")
        click("Войти")
        waitFor("Мои клиенты")
        // Destroying the activity makes the next open a cold start that must read the stored
        // session.
        first.pause().stop().destroy()
        // The next start restores the stored session without the form.
        val saved = checkNotNull(vault.load("session"))
        assertEquals("tomas", saved.getJSONObject("profile").getString("username"))
        open()
        waitFor("Мои клиенты")
        assertFalse(shown("Пароль"))
        click("Выйти")
        waitFor("Войти")
        assertNull(vault.load("session"))
        // The server session ended too.
        val old = CrmClient(CRM_ORIGIN).apply { restore(saved) }
        // Using the old cookies after sign-out gives 401. Any result other than an ApiFailure
        // fails the cast.
        assertEquals(401, runCatching { runBlocking { old.get("me") } }.exceptionOrNull().let { (it as ApiFailure).status })
    }

    @Test fun restoreOfASessionTheServerForgotAsksToSignIn() {
        signIn("tomas").pause().stop().destroy()
        // The session ends elsewhere.
        runBlocking { CrmClient(CRM_ORIGIN).apply { restore(checkNotNull(vault.load("session"))) }.logout() }
        open()
        waitFor("Войдите для продолжения")
        assertTrue(shown("Войти"))
        assertNull(vault.load("session"))
    }

    @Test fun tabsPerRoleOfflineSnapshotAndAcceptingAMarketJob() {
        signIn("tomas")
        for (tab in listOf("Ассистент", "Мои клиенты", "Заявки", "Календарь", "Биржа", "Сообщения")) assertTrue(tab, shown(tab))
        // Tomas's role has no invoices tab.
        assertFalse(shown("Счета"))
        click("Заявки")
        waitFor("Fridge not cooling")
        assertFalse(shown("Garbage disposal jammed"))
        // No network: the tab shows its offline snapshot.
        System.setProperty("https.proxyHost", "127.0.0.1"); System.setProperty("https.proxyPort", "9")
        try {
            // Several "Обновить" nodes exist, so the last one is clicked directly and the
            // single-node click helper is bypassed.
            compose.onAllNodesWithText("Обновить").onLast().performClick()
            waitFor("Сохранённые данные офлайн")
            assertTrue(shown("Fridge not cooling"))
        } finally {
            System.clearProperty("https.proxyHost"); System.clearProperty("https.proxyPort")
        }
        click("Биржа")
        waitFor("Garbage disposal jammed")
        // Two market offers. Accepting the first leaves one, and the backend records it as J-2007.
        assertEquals(2, compose.onAllNodesWithText("Принять").fetchSemanticsNodes().size)
        compose.onAllNodesWithText("Принять")[0].performClick()
        until { compose.onAllNodesWithText("Принять").fetchSemanticsNodes().size == 1 }
        assertEquals("J-2007", received("accepted").single().getString("job"))
    }

    @Test fun customerDraftsSavedOfflineAndSyncedByTheJobAndTheLoop() {
        val screen = signIn("tomas")
        click("Мои клиенты")
        waitFor("Новый клиент")
        // "Q" is later rejected by the server as invalid_name, and Zoe Park is accepted.
        for ((name, phone) in listOf("Zoe Park" to "5595550111", "Q" to "5595550112")) {
            click("Новый клиент")
            type("Имя", name)
            type("Телефон", phone)
            click("Сохранить")
            until { !shown("Сохранить") && shown(name) }
        }
        assertEquals(listOf("Zoe Park", "Q"), outbox("tomas").map { it.getJSONObject("fields").getString("name") })
        // Saving only queues drafts. Nothing reaches the server while the screen is open until a
        // sync runs.
        assertTrue(received("customers").isEmpty())
        // Saving schedules job 7143, the id passed to onStartJob below.
        assertTrue(app.getSystemService(JobScheduler::class.java).allPendingJobs.any { it.id == 7143 })
        screen.pause().stop().destroy()
        // DraftSyncJob sends what it can; the rejected draft stays, marked.
        val job = Robolectric.buildService(DraftSyncJob::class.java).create().get()
        // True means the job goes on working in the background, so completion is polled.
        assertTrue(job.onStartJob(jobParameters(7143)))
        until { shadowOf(job).isJobFinished }
        // A rejected draft does not count as a reason to retry.
        assertFalse(shadowOf(job).isRescheduleNeeded)
        assertEquals(listOf("Zoe Park"), received("customers").map { it.getJSONObject("customer").getString("name") })
        assertEquals("invalid_name", outbox("tomas").single().getString("error"))
        // The screen's loop sends a new draft on its next 30 s round and reloads the customers.
        open()
        waitFor("Мои клиенты")
        click("Мои клиенты")
        waitFor("Zoe Park")
        click("Новый клиент")
        type("Имя", "Yan Li")
        type("Телефон", "5595550113")
        click("Сохранить")
        // Five-second steps reach the thirty-second round quickly. The second received customer is
        // Yan Li.
        until(step = 5_000) { received("customers").size == 2 }
        until { outbox("tomas").size == 1 }
        // Only the rejected Q remains queued.
        assertEquals("Q", outbox("tomas").single().getJSONObject("fields").getString("name"))
    }

    @Test fun assistantAsksSpeaksAndApproves() {
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        signIn("tomas")
        val tts = ShadowTextToSpeech.getLastTextToSpeechInstance()
        // The shadow engine is told initialization succeeded, so the app's speech goes to
        // lastSpokenText.
        shadowOf(tts).onInitListener.onInit(TextToSpeech.SUCCESS)
        // Speak: the recording is sent for transcription and lands in the question field.
        click("Говорить")
        waitFor("Стоп")
        // The recording file is found by its name prefix in the cache directory. Writing 1234
        // bytes fixes the size shown in the voice note.
        app.cacheDir.listFiles { f: File -> f.name.startsWith("briveno-voice-") }!!.single().writeBytes(ByteArray(1234))
        click("Стоп")
        waitFor("Голосовая заметка, 1234 байт")
        compose.onNode(hasSetTextAction() and hasText("Вопрос ассистенту", substring = true)).performTextClearance()
        type("Вопрос ассистенту", "add customer Ivo Test 5595550123")
        click("Отправить")
        waitFor("Подтвердить?")
        assertTrue(shadowOf(tts).lastSpokenText.startsWith("Могу выполнить"))
        click("Подтвердить")
        waitFor("Done: added customer Ivo Test")
        assertFalse(shown("Отклонить"))
        compose.onNode(hasSetTextAction() and hasText("Вопрос ассистенту", substring = true)).performTextClearance()
        type("Вопрос ассистенту", "cancel job J-2002")
        click("Отправить")
        waitFor("Отклонить")
        click("Отклонить")
        waitFor("Rejected:")
        // One approval and then one rejection, recorded in that order.
        assertEquals(listOf(true, false), received("approvals").map { it.getBoolean("approved") })
    }

    @Test fun continuousConversationTypedAudioNavigationAndApproval() {
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        signIn("dana")
        waitFor("Голосовой разговор")
        // A typed turn that opens a tab: the calls list shows and the talk card becomes compact.
        type("Сообщение", "open calls")
        click("Отпр.")
        waitFor("missed · ")
        // After a typed turn opens the calls tab, the compact talk card has no send button.
        assertFalse(shown("Отпр."))
        click("Ассистент")
        waitFor("Отпр.")
        type("Сообщение", "add customer Ann Lee ann@example.com")
        click("Отпр.")
        waitFor("Да")
        click("Да")
        until { !shown("Нет") }
        assertTrue(received("approvals").single().getBoolean("approved"))
        // An audio turn: 0.6 s of speech then a pause is sent as one WAV.
        var reads = 0
        // Reads 1 to 30 give loud samples and reads 31 to 90 give silence. After that each read
        // returns 0.
        ShadowAudioRecord.setSource(object : ShadowAudioRecord.AudioRecordSource {
            override fun readInShortArray(audioData: ShortArray, offsetInShorts: Int, sizeInShorts: Int, isBlocking: Boolean): Int {
                if (++reads > 90) return 0
                audioData.fill(if (reads <= 30) 8_000 else 0, offsetInShorts, offsetInShorts + sizeInShorts)
                return sizeInShorts
            }
        })
        click("Начать")
        waitFor("Аудио ")
        assertTrue(shown("уровень"))
    }

    @Test fun developmentTasksQueuePollDecideResumeAndNotice() {
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        signIn("olga")
        // The entry may be below the fold, so it is scrolled into view first.
        compose.onNodeWithText("AI Development").performScrollTo().performClick()
        waitFor("Задание для staging")
        type("Задание для staging", "Keep the invoice totals or subtotals visible")
        click("Поставить в очередь")
        waitFor("queued")
        // Polling moves it to review with two questions; the owner is told.
        until(step = 2_500) { shown("What must stay unchanged") && shown("Which one") }
        val notes = app.getSystemService(NotificationManager::class.java)
        until(step = 2_500) { notes.activeNotifications.isNotEmpty() }
        assertEquals("Задание разработки завершено", notes.activeNotifications.single().notification.extras.getString("android.text"))
        // Answers typed slowly, with polls coming round in between, stay until they are sent.
        fun pollTwice() = repeat(2) { compose.mainClock.advanceTimeBy(2_600); repeat(40) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(25) } }
        type("What must stay unchanged", "The totals layout")
        pollTwice()
        type("Which one", "totals")
        pollTwice()
        // The counters match the answer lengths. "The totals layout" has 17 characters and
        // "totals" has 6, so both typed answers survived the polls.
        assertTrue(shown("17/500") && shown("6/500"))
        click("Ответы сохранены, продолжить")
        // Both queued tasks must end in applied, so two matching nodes are required.
        until(step = 2_500) { shown("applied  ") && compose.onAllNodesWithText("applied  ", substring = true).fetchSemanticsNodes().size == 2 }
    }

    @Test fun languageToggleAndNotificationsPermission() {
        val screen = signIn("tomas")
        click("Уведомления")
        // The request is caught from the shadow activity, and a denial is passed back as if the
        // user had refused.
        val request = shadowOf(screen.get()).lastRequestedPermission
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, request.requestedPermissions.single())
        screen.get().onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))
        waitFor("Уведомления запрещены")
        // Switching to English relabels the screen. The toggle then offers "RU".
        click("EN")
        waitFor("My Customers")
        assertTrue(shown("Sign out") && shown("RU"))
        // Once the permission is granted, tapping the now English button reports it granted.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        click("Notifications")
        waitFor("Notification permission granted")
    }
}
