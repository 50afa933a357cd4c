/*
 * Robolectric tests that drive FieldActivity's WebView host by calling its WebViewClient and
 * WebChromeClient directly and then reading what the activity started, requested or evaluated from
 * Robolectric's shadows. PageShadow stands in for WebView's shadow and records every script the
 * activity evaluates, so a test replies through answer() as the page's JavaScript would. The
 * session tick is driven the same way: the test answers the tick's script with JSON built from
 * StubBackend's /api/v1/me, then advances the main looper 5 s so the tick repeats. Each test
 * resets StubBackend, builds a fresh activity through start() and tears down the phone service,
 * InboxHost and the activity afterwards.
 */
package com.briveno.crm

import android.Manifest
import android.app.Activity
import android.app.Application
import android.app.job.JobScheduler
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.provider.MediaStore
import android.view.View
import android.webkit.PermissionRequest
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Button
import androidx.test.core.app.ApplicationProvider
import com.briveno.sip.SipService
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.URL
import java.time.Duration
import javax.net.ssl.HttpsURLConnection
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.android.controller.ServiceController
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.ShadowWebView

/**
 * Robolectric's WebView runs no script: this keeps every script the app hands the page, so a test
 * can answer each one as the page would.
 */
@Implements(WebView::class)
class PageShadow : ShadowWebView() {
    /**
     * Scripts in evaluation order, each with its callback or null; answer() removes the entry it
     * answers, so a reply fires once and ran() no longer sees that script.
     */
    val scripts = mutableListOf<Pair<String, ValueCallback<String>?>>()

    @Implementation
    override fun evaluateJavascript(script: String, callback: ValueCallback<String>?) {
        // Hands the call to ShadowWebView first so the base shadow still handles it; this override
        // only adds the recording.
        super.evaluateJavascript(script, callback)
        scripts += script to callback
    }

    /**
     * Prefix match over scripts still held, so a whole script text works as a prefix, as the
     * field.js check does; answered scripts have been removed and no longer match.
     */
    fun ran(prefix: String) = scripts.any { it.first.startsWith(prefix) }

    /** Answers the latest script starting with prefix, as the page's JS result (JSON). */
    fun answer(prefix: String, value: String): Boolean {
        // Searches from the end so that, when a tick has evaluated the same script several times,
        // the newest evaluation gets the reply; entries without a callback cannot take a value and
        // are skipped.
        val index = scripts.indexOfLast { it.first.startsWith(prefix) && it.second != null }
        // False lets callers poll inside until {} while the activity has not yet asked.
        if (index < 0) return false
        // The entry is removed before its callback runs, so scripts the callback evaluates are
        // appended to the shorter list.
        scripts.removeAt(index).second!!.onReceiveValue(value)
        return true
    }
}

/**
 * Each test opens a new FieldActivity via start(); the PageShadow registration is what makes page
 * and the script answers available.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [PageShadow::class])
class FieldActivityTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()
    private lateinit var controller: ActivityController<FieldActivity>
    /**
     * These getters are evaluated on each access, so they follow controller and the activity's
     * current web view and clients.
     */
    private val activity get() = controller.get()
    private val page get() = Shadow.extract<PageShadow>(activity.web)
    private val client get() = page.webViewClient
    private val chrome get() = page.webChromeClient
    /**
     * Set only by tests that create SipService themselves from the started intent; stop() destroys
     * it.
     */
    private var phone: ServiceController<SipService>? = null
    /**
     * Prefix of the tick's session script, left open after the call so it matches however the
     * script continues.
     */
    private val session = "JSON.stringify(window.brivenoField?.session?.()"

    /**
     * Waits for the backend before resetting it, so every test starts from the same backend data.
     */
    @Before fun stand() {
        StubBackend.await()
        StubBackend.control("reset", JSONObject())
        forgetFileRoots()
    }

    /**
     * Destroys the phone before the activity; the isInitialized check covers tests that failed
     * before start() ran.
     */
    @After fun stop() {
        phone?.destroy()
        InboxHost.stop()
        if (::controller.isInitialized) controller.pause().stop().destroy()
    }

    /**
     * setup() runs the activity up to resumed; idle() then runs what it posted on the main looper,
     * such as the first load. A null intent uses Robolectric's default.
     */
    private fun start(intent: Intent? = null) {
        controller = Robolectric.buildActivity(FieldActivity::class.java, intent).setup()
        idle()
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * Polls against a wall-clock deadline: each round advances the main looper 100 ms of virtual
     * time and sleeps 30 ms of real time, so work on other threads, such as HTTP to StubBackend,
     * can progress.
     */
    private fun until(seconds: Int = 20, done: () -> Boolean) {
        val end = System.currentTimeMillis() + seconds * 1000
        while (!done()) {
            assertTrue("timed out", System.currentTimeMillis() < end)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            Thread.sleep(30)
        }
    }

    /**
     * Defaults describe a user tap in the main frame with GET; the gesture and main-frame flags
     * are what the activity's URL checks read.
     */
    private fun request(url: String, gesture: Boolean = true, main: Boolean = true, method: String = "GET") =
        object : WebResourceRequest {
            override fun getUrl(): Uri = Uri.parse(url)
            override fun isForMainFrame() = main
            override fun isRedirect() = false
            override fun hasGesture() = gesture
            override fun getMethod() = method
            override fun getRequestHeaders() = emptyMap<String, String>()
        }

    /**
     * Asserts the client always takes over the URL; the returned intent is null when the activity
     * refused the action, and reading it consumes it.
     */
    private fun tap(url: String, gesture: Boolean = true): Intent? {
        assertTrue(client.shouldOverrideUrlLoading(activity.web, request(url, gesture)))
        idle()
        return shadowOf(activity).nextStartedActivity
    }

    /**
     * The result goes out as the Cookie header in get().
     */
    private fun signIn(user: String, host: String = "fieldline.example") = StubBackend.cookie(host, user)

    /**
     * Opens HTTPS to StubBackend with the given cookie and reads the whole body.
     */
    private fun get(url: String, cookie: String) = (URL(url).openConnection() as HttpsURLConnection).run {
        setRequestProperty("Cookie", cookie)
        inputStream.readBytes()
    }

    /** Plays field.js's session(): the web app's /api/v1/me as the tick reads it. */
    private fun pageSession(cookie: String): String {
        // Maps /me's username, role, phone_assignment and language onto account, role, assignment
        // and language, then quotes the object again because the script's JSON.stringify result
        // comes back from evaluateJavascript as a JSON string literal.
        val me = JSONObject(String(get("https://fieldline.example/api/v1/me", cookie)))
        return JSONObject.quote(JSONObject().put("account", me.getString("username")).put("role", me.getString("role"))
            .put("assignment", me.getString("phone_assignment")).put("language", me.getString("language")).toString())
    }

    /**
     * Drains the started-service queue up to the first intent for service; intents skipped on the
     * way are consumed, and null means none was started.
     */
    private fun started(service: Class<*>) =
        generateSequence { shadowOf(app).nextStartedService }.firstOrNull { it.component?.className == service.name }

    /** Lets the tick come round again (it reposts itself every 5 s). */
    private fun nextTick() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5))

    /**
     * Asserts a tick is pending, so answering fails when the activity did not ask again.
     */
    private fun answerTick(value: String) {
        assertTrue(page.answer(session, value))
        idle()
    }

    /**
     * Grants in the shadow first so permission checks agree with the result array; 0 and -1 are
     * PERMISSION_GRANTED and PERMISSION_DENIED.
     */
    private fun answerPermission(granted: Boolean) {
        val asked = shadowOf(activity).lastRequestedPermission
        if (granted) shadowOf(app).grantPermissions(*asked.requestedPermissions)
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
            IntArray(asked.requestedPermissions.size) { if (granted) 0 else -1 })
        idle()
    }

    /**
     * Single-file chooser params; only accept types and the capture flag vary between tests.
     */
    private fun chooser(vararg types: String, capture: Boolean = false) = object : WebChromeClient.FileChooserParams() {
        override fun getMode() = MODE_OPEN
        override fun getAcceptTypes() = arrayOf(*types)
        override fun isCaptureEnabled() = capture
        override fun getTitle(): CharSequence? = null
        override fun getFilenameHint(): String? = null
        override fun createIntent() = Intent()
    }

    /**
     * Asks for audio capture only; answer stays null until the activity grants or denies.
     */
    private class Asked(val from: String, var answer: String? = null) : PermissionRequest() {
        override fun getOrigin(): Uri = Uri.parse(from)
        override fun getResources() = arrayOf(RESOURCE_AUDIO_CAPTURE)
        override fun grant(resources: Array<String>) { answer = "granted" }
        override fun deny() { answer = "denied" }
    }

    /**
     * Binds a week user first; with that user bound, the load error below starts WeekActivity.
     */
    @Test fun startLoadsTheTrustedAppAndShowsTheErrorPanel() {
        WeekStore.bind(app, WeekUser("tomas", "technician"))
        start()
        assertEquals("https://fieldline.example/", page.lastLoadedUrl)
        // False lets the WebView load the family path itself; the lookalike host with an extra
        // suffix and /admin are taken over, and none of them starts an activity.
        assertFalse(client.shouldOverrideUrlLoading(activity.web, request("https://fieldline.example/family", false)))
        assertTrue(client.shouldOverrideUrlLoading(activity.web, request("https://fieldline.example.evil/", false)))
        assertTrue(client.shouldOverrideUrlLoading(activity.web, request("https://fieldline.example/admin", false)))
        assertNull(shadowOf(activity).nextStartedActivity)
        // The page loaded: the stylesheet, field.js and the week bridge go in.
        client.onPageFinished(activity.web, "https://fieldline.example/")
        // The whole field.js asset must have been evaluated once the page finished.
        assertTrue(page.ran(app.assets.open("field.js").reader().readText()))
        assertTrue(page.ran("if(!document.getElementById('field-android-style')"))
        // The CSS path is served from inside the app through shouldInterceptRequest.
        val css = client.shouldInterceptRequest(activity.web, request("https://fieldline.example/__android/field/v5.css"))!!
        assertEquals("text/css", css.mimeType)

        // A host lookup failure shows the trouble panel and the week button.
        client.onReceivedError(activity.web, request("https://fieldline.example/"), object : WebResourceError() {
            override fun getErrorCode() = WebViewClient.ERROR_HOST_LOOKUP
            override fun getDescription() = "offline"
        })
        idle()
        assertEquals(View.VISIBLE, activity.trouble.visibility)
        assertEquals(View.VISIBLE, activity.weekButton.visibility)
        assertEquals(WeekActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
        // The panel's deviceDrafts view opens MainActivity, and its second child hides the panel
        // again.
        activity.trouble.findViewWithTag<View>("deviceDrafts").performClick()
        assertEquals(MainActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
        (activity.trouble.getChildAt(1) as Button).performClick()
        assertEquals(View.GONE, activity.trouble.visibility)
    }

    @Test fun nativeActionsFromTheTrustedPage() {
        WeekStore.bind(app, WeekUser("tomas", "technician"))
        start()
        // Every native action checked with this helper must open FieldPhoneActivity.
        fun field(url: String) = tap(url)!!.also { assertEquals(FieldPhoneActivity::class.java.name, it.component!!.className) }
        assertEquals("alerts", field("briveno-field://alerts").getStringExtra("mode"))
        assertEquals("J-1001", field("briveno-field://job/J-1001").getStringExtra("job"))
        // %2B is percent-decoded to +; in the tel: case spaces, brackets and dashes are dropped:
        // "+1 (555) 123-4567" becomes "+15551234567".
        assertEquals("+4915112345678", field("briveno-field://phone?number=%2B4915112345678").getStringExtra("number"))
        assertEquals("+15551234567", field("tel:+1 (555) 123-4567").getStringExtra("number"))
        assertEquals(MainActivity::class.java.name, tap("briveno-field://offline")!!.component!!.className)
        assertEquals("olga", tap("briveno-field://family/olga")!!.getStringExtra("peer"))
        // The address is encoded into a geo URI, with each space becoming %20.
        assertEquals("geo:0,0?q=12%20Main%20St", tap("briveno-field://map-address?address=12 Main St")!!.dataString)
        // Sharing wraps the text in a chooser; the address is the inner intent's EXTRA_TEXT.
        val share = tap("briveno-field://share-address?address=12 Main St")!!
        assertEquals(Intent.ACTION_CHOOSER, share.action)
        assertEquals("12 Main St", share.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!.getStringExtra(Intent.EXTRA_TEXT))
        assertEquals(Intent.ACTION_SENDTO, tap("mailto:office@fieldline.example")!!.action)
        assertEquals("https://maps.example/place", tap("https://maps.example/place")!!.dataString)
        // The week action asks the page first; answering the JSON string "J-1002" starts an
        // activity carrying job J-1002.
        tap("briveno-field://week")
        assertTrue(page.answer("typeof calendarJob", "\"J-1002\""))
        assertEquals("J-1002", shadowOf(activity).nextStartedActivity.getStringExtra("job"))

        // Print: the invoice dialog goes into its own offline WebView, which hands it to printing.
        tap("briveno-field://print")
        // The reply is the dialog's HTML as a JSON string; the print WebView's loaded data must
        // end with it.
        assertTrue(page.answer("document.querySelector('dialog.field-print", JSONObject.quote("<table><tr><td>INV-1001</td></tr></table>")))
        val print = FieldActivity::class.java.getDeclaredField("printPage").apply { isAccessible = true }.get(activity) as WebView
        val printed = Shadow.extract<PageShadow>(print)
        assertTrue(printed.lastLoadDataWithBaseURL.data.endsWith("<table><tr><td>INV-1001</td></tr></table>"))
        // Finishing the blank-based load is the step that lets the print page move on.
        printed.webViewClient.onPageFinished(print, "about:blank")
    }

    @Test fun nativeActionsNeedAGestureAndAnAllowedSession() {
        start()
        // Without a user gesture nothing starts; both short numbers are refused as well.
        assertNull(tap("briveno-field://alerts", gesture = false))
        assertNull(tap("tel:0123"))
        assertNull(tap("briveno-field://phone?number=12-34"))
        // A subframe is taken over on another host but left to load on the same host.
        assertTrue(client.shouldOverrideUrlLoading(activity.web, request("https://other.example/frame", main = false)))
        assertFalse(client.shouldOverrideUrlLoading(activity.web, request("https://fieldline.example/frame", main = false)))
        // The family page may use its own actions only.
        activity.web.loadUrl("https://fieldline.example/family")
        // On the family page a job action starts nothing, while a full international number still
        // opens the phone.
        assertNull(tap("briveno-field://job/J-1001"))
        assertEquals("+15551234567", tap("briveno-field://phone?number=%2B15551234567")!!.getStringExtra("number"))
        // A family session keeps to family, alerts and updates.
        activity.web.loadUrl("https://fieldline.example/")
        // Setting familySession directly in prefs limits the actions without running a tick.
        app.getSharedPreferences("field-ui", 0).edit().putBoolean("familySession", true).commit()
        assertNull(tap("briveno-field://offline"))
        assertEquals("updates", tap("briveno-field://updates")!!.getStringExtra("mode"))
    }

    @Test fun downloadsAndExportsGoIntoThePickedDocument() {
        val cookie = signIn("olga")
        start()
        val target = Uri.parse("content://com.example.documents/document/7")
        val file = ByteArrayOutputStream()
        // Writes to target go into this buffer, so the test reads what the activity saved.
        shadowOf(app.contentResolver).registerOutputStream(target, file)
        // An export URL asks for a document named after the URL's last segment.
        tap("https://fieldline.example/api/v1/exports/jobs.csv")
        val pick = shadowOf(activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, pick.intent.action)
        assertEquals("jobs.csv", pick.intent.getStringExtra(Intent.EXTRA_TITLE))
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(target))
        // The test fetches the same CSV with the same cookie to compare; the copy is polled
        // because it is not finished when receiveResult returns.
        val csv = String(get("https://fieldline.example/api/v1/exports/jobs.csv", cookie))
        assertTrue(csv.startsWith("id,title,status"))
        until { file.toString() == csv }

        // A page export: 100000 bytes in chunks of 49152, each character one byte.
        val data = String(CharArray(100_000) { (it % 256).toChar() })
        val export = ByteArrayOutputStream()
        shadowOf(app.contentResolver).registerOutputStream(target, export)
        tap("briveno-field://export")
        // downloadInfo answers [name, type, size]; the save intent keeps only "text/csv" of
        // "text/csv; charset=utf-8".
        assertTrue(page.answer("window.brivenoField.downloadInfo()", "[\"week.csv\",\"text/csv; charset=utf-8\",100000]"))
        val save = shadowOf(activity).nextStartedActivityForResult
        assertEquals("text/csv", save.intent.type)
        shadowOf(activity).receiveResult(save.intent, Activity.RESULT_OK, Intent().setData(target))
        // Each round answers whichever chunks have been asked for so far; answer() returns false
        // for the rest, and polling stops once the page is told to clear the download.
        until {
            (0 until 100_000 step 49_152).forEach { offset ->
                page.answer("window.brivenoField.downloadChunk($offset)", JSONObject.quote(data.substring(offset, minOf(offset + 49_152, 100_000))))
            }
            page.ran("window.brivenoField?.clearDownload()")
        }
        assertArrayEquals(ByteArray(100_000) { (it % 256).toByte() }, export.toByteArray())

        // A short chunk fails the export and the page drops it.
        page.scripts.clear()
        tap("briveno-field://export")
        page.answer("window.brivenoField.downloadInfo()", "[\"week.csv\",\"text/csv\",100000]")
        shadowOf(activity).receiveResult(shadowOf(activity).nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(target))
        // A 5-character chunk where 49152 are expected fails the export.
        until { page.answer("window.brivenoField.downloadChunk(0)", JSONObject.quote("short")) }
        until { page.ran("window.brivenoField?.clearDownload()") }
        assertEquals("Не удалось скачать файл", ShadowToast.getTextOfLatestToast())
    }

    @Test fun fileChooserCameraCaptureWithItsLimitOneAtATime() {
        start()
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        // Starts non-null so a later null shows the callback ran with null.
        var got: Array<Uri>? = emptyArray()
        assertTrue(chrome.onShowFileChooser(activity.web, { got = it }, chooser("image/*", capture = true)))
        val shot = shadowOf(activity).nextStartedActivityForResult
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, shot.intent.action)
        val output = shot.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT, Uri::class.java)!!
        // The photo goes to a URI of the app's jobmedia provider.
        assertEquals("com.briveno.crm.staging.jobmedia", output.authority)
        var second: Array<Uri>? = emptyArray()
        // A second chooser while the camera is open gets null at once.
        chrome.onShowFileChooser(activity.web, { second = it }, chooser("image/*"))
        assertNull(second)
        // The camera app writes the picture into the file JobMediaProvider's URI names.
        val captures = File(app.cacheDir, "job-captures")
        // 4096 bytes written under the output URI's last segment in cache/job-captures.
        File(captures, output.lastPathSegment!!).writeBytes(ByteArray(4096) { 7 })
        shadowOf(activity).receiveResult(shot.intent, Activity.RESULT_OK, null)
        assertArrayEquals(arrayOf(output), got)

        chrome.onShowFileChooser(activity.web, { got = it }, chooser("image/*", capture = true))
        val big = shadowOf(activity).nextStartedActivityForResult
        val bigOutput = big.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT, Uri::class.java)!!
        // 10 × 1024 × 1024 + 1 = 10485761 bytes, one byte over the limit.
        File(captures, bigOutput.lastPathSegment!!).writeBytes(ByteArray(10 * 1024 * 1024 + 1))
        shadowOf(activity).receiveResult(big.intent, Activity.RESULT_OK, null)
        // The oversized photo yields null, a toast and the same message passed to the page's
        // attachment().
        assertNull(got)
        assertEquals("Вложение больше 10 МБ", ShadowToast.getTextOfLatestToast())
        assertTrue(page.ran("window.brivenoField?.attachment(\"Вложение больше 10 МБ\")"))
        // After two captures only one file is left in the directory.
        assertEquals(1, captures.listFiles()!!.size)
    }

    @Test fun fileChooserGalleryAndFilesKeepOnlyOtherAppsFiles() {
        start()
        var got: Array<Uri>? = emptyArray()
        // Image and video types first show a two-item dialog; item 0 is the gallery.
        chrome.onShowFileChooser(activity.web, { got = it }, chooser("image/*", "video/*"))
        val dialog = shadowOf(ShadowAlertDialog.getLatestAlertDialog())
        assertEquals(listOf("Фото и видео", "Файлы"), dialog.items.map(CharSequence::toString))
        dialog.clickOnItem(0)
        idle()
        val gallery = shadowOf(activity).nextStartedActivityForResult
        val photo = Uri.parse("content://media/external/images/media/12")
        shadowOf(activity).receiveResult(gallery.intent, Activity.RESULT_OK, Intent().setData(photo))
        assertArrayEquals(arrayOf(photo), got)

        // PDF skips the dialog and opens the document picker with its MIME types.
        chrome.onShowFileChooser(activity.web, { got = it }, chooser("application/pdf"))
        val files = shadowOf(activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, files.intent.action)
        assertArrayEquals(arrayOf("application/pdf"), files.intent.getStringArrayExtra(Intent.EXTRA_MIME_TYPES))
        // A URI from the app's own jobmedia authority is dropped, so the page receives null.
        val own = Uri.parse("content://com.briveno.crm.staging.jobmedia/job-captures/capture-1.jpg")
        shadowOf(activity).receiveResult(files.intent, Activity.RESULT_OK, Intent().setData(own))
        assertNull(got)
    }

    @Test fun webMicrophoneOnlyForTheTrustedOrigin() {
        start()
        val other = Asked("https://other.example")
        // Another origin is denied without any runtime request.
        chrome.onPermissionRequest(other)
        assertEquals("denied", other.answer)
        val asked = Asked("https://fieldline.example")
        chrome.onPermissionRequest(asked)
        assertArrayEquals(arrayOf(Manifest.permission.RECORD_AUDIO), shadowOf(activity).lastRequestedPermission.requestedPermissions)
        answerPermission(true)
        assertEquals("granted", asked.answer)
        // A page that left the allowed paths gets no microphone.
        activity.web.loadUrl("https://fieldline.example/admin")
        val late = Asked("https://fieldline.example")
        chrome.onPermissionRequest(late)
        assertEquals("denied", late.answer)
    }

    @Test fun sessionTickFollowsTheSignedInAccount() {
        val cookie = signIn("tomas")
        // OPEN_REQUESTS makes the first tick load the #requests fragment.
        start(Intent(app, FieldActivity::class.java).setAction("com.briveno.crm.OPEN_REQUESTS"))
        // One answered tick binds the week, schedules job 7281, sets the alerts account and stores
        // the "mobile" assignment.
        answerTick(pageSession(cookie))
        assertFalse(activity.russian)
        assertFalse(app.getSharedPreferences("field-ui", 0).getBoolean("ru", true))
        assertEquals(WeekUser("tomas", "technician"), WeekStore.active(app))
        assertTrue(app.getSystemService(JobScheduler::class.java).allPendingJobs.any { it.id == 7281 })
        assertEquals("tomas", MessageAlerts.prefs(app).getString("account", null))
        assertEquals("mobile", app.getSharedPreferences("managed-phone", 0).getString("assignment:tomas", null))
        assertEquals("https://fieldline.example/#requests", page.lastLoadedUrl)
        // The notification permission first, then the microphone, then the phone starts.
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, shadowOf(activity).lastRequestedPermission.requestedPermissions.single())
        answerPermission(true)
        answerTick(pageSession(cookie))
        assertEquals(Manifest.permission.RECORD_AUDIO, shadowOf(activity).lastRequestedPermission.requestedPermissions.single())
        answerPermission(true)
        answerTick(pageSession(cookie))
        val service = started(SipService::class.java)!!
        assertEquals("managed", service.action)
        assertEquals("tomas", service.getStringExtra("technician"))
        // The background check found the stand-in's newer release.
        until { activity.updateAvailable }
        idle()
        assertEquals(View.VISIBLE, activity.updateButton.visibility)
        activity.updateButton.performClick()
        assertTrue(shadowOf(activity).nextStartedActivity.getBooleanExtra("installNewer", false))

        // Signing out stops the phone, the alerts and the week.
        nextTick()
        answerTick(JSONObject.quote("{\"account\":\"\"}"))
        assertNull(WeekStore.active(app))
        assertNull(MessageAlerts.prefs(app).getString("account", null))
        assertTrue(generateSequence { shadowOf(app).nextStoppedService }.any { it.component?.className == SipService::class.java.name })
        assertNull(activity.phoneUser)
    }

    @Test fun sessionTickSkipsStaleAnswersAndIneligiblePhones() {
        val cookie = signIn("petr")
        start()
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.POST_NOTIFICATIONS)
        // A page without field.js answers null: nothing changes.
        answerTick("\"null\"")
        assertNull(WeekStore.active(app))
        // A logout while the page answered makes the answer stale.
        nextTick()
        // The logout POST seen through shouldInterceptRequest makes the pending answer stale, so
        // nothing is bound.
        client.shouldInterceptRequest(activity.web, request("https://fieldline.example/api/v1/auth/logout", method = "POST"))
        answerTick(pageSession(cookie))
        assertNull(WeekStore.active(app))
        // petr's phone is not assigned to the app: no phone, but the assignment is kept for boot.
        nextTick()
        // petr's "none" assignment is stored, the week is bound, no SipService starts, and Russian
        // is on after petr's session.
        answerTick(pageSession(cookie))
        assertEquals(WeekUser("petr", "technician"), WeekStore.active(app))
        assertEquals("none", app.getSharedPreferences("managed-phone", 0).getString("assignment:petr", null))
        assertNull(started(SipService::class.java))
        assertTrue(activity.russian)
        // A family account becomes a family session.
        nextTick()
        // A family role turns on the family session, unbinds the week and starts the phone for
        // mira with a "mobile" assignment.
        answerTick(JSONObject.quote("{\"account\":\"mira\",\"role\":\"family\",\"assignment\":\"mobile\",\"language\":\"ru\"}"))
        assertTrue(activity.familySession())
        assertNull(WeekStore.active(app))
        assertEquals("mira", started(SipService::class.java)!!.getStringExtra("technician"))
    }

    @Test fun chatCallFromTheFamilyPage() {
        signIn("mira", "crm.fieldops.example")
        start()
        activity.web.loadUrl("https://fieldline.example/family#chat=olga")
        // call=audio asks for the microphone only.
        assertTrue(client.shouldOverrideUrlLoading(activity.web, request("briveno-field://family/olga?call=audio")))
        idle()
        assertArrayEquals(arrayOf(Manifest.permission.RECORD_AUDIO), shadowOf(activity).lastRequestedPermission.requestedPermissions)
        answerPermission(true)
        // Once permission is granted, the page's messenger gets the connecting text through
        // callResult.
        until { page.ran("window.brivenoMessenger?.callResult(\"Подключаем телефонию…\")") }
        val service = started(SipService::class.java)!!
        assertEquals("mira", service.getStringExtra("technician"))
        // The phone service registers mira with the PBX stand-in; the call then goes out.
        phone = Robolectric.buildService(SipService::class.java, service).create().startCommand(0, 1)
        until(30) { SipService.hasActiveCall() }
    }
}
