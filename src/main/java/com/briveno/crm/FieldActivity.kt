/*
 * Hosts the CRM web app in a WebView and turns some of its links, downloads and permission
 * requests into native Android actions. onCreate builds a vertical layout of a progress bar, an
 * update button, an offline-week button, an error panel and the WebView, sets up the WebView
 * clients and loads the home page. Main-frame links to the allowed CRM paths load in place;
 * briveno-field links, tel, mailto, https and geo links and /api/v1/ files are handled natively
 * instead. A 5-second tick, restarted by page loads, resumes and permission answers, reads the
 * signed-in session from the page. From that session it aligns language, the offline week store,
 * message alerts and the phone service. The activity and the tick share state through public
 * fields such as foreground, weekEpoch, phoneUser and the pending-navigation flags.
 */
package com.briveno.crm

import android.Manifest
import android.app.AlertDialog
import android.content.ClipDescription
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.print.PrintAttributes
import android.print.PrintManager
import android.view.View
import android.webkit.CookieManager
import android.webkit.JsResult
import android.webkit.PermissionRequest
import android.webkit.URLUtil
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.OnBackPressedCallback
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.lifecycle.lifecycleScope
import com.briveno.sip.SipService
import java.io.IOException
import java.io.OutputStream
import java.net.URL
import javax.net.ssl.HttpsURLConnection
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject
import org.json.JSONTokener

/**
 * The views are lateinit and created in onCreate, so tickRunnable, which reads trouble,
 * updateButton and web, must not run before onCreate has finished; every tick and UI post goes
 * through ui on the main looper.
 */
class FieldActivity : ComponentActivity() {
    /**
     * Public because the companion's visibleThreads and tickRunnable call evaluateJavascript and
     * loadUrl on it directly.
     */
    lateinit var web: WebView
    private lateinit var box: LinearLayout

    /**
     * The one WebView microphone request waiting for the runtime permission dialog;
     * onPermissionRequest denies an older one before replacing it, and onDestroy denies whatever
     * is left.
     */
    private var audio: PermissionRequest? = null
    /**
     * Holds the URL whose save-document picker is open, or the marker "field-export" for a page
     * export; while it is non-null, chooseFile and chooseExport open no second picker, and the
     * save callback clears it.
     */
    private var saving: String? = null
    /**
     * Keeps the off-screen print WebView alive until the next printInvoice or onDestroy destroys
     * it.
     */
    private var printPage: WebView? = null
    /**
     * The byte length that downloadInfo reported for the current export; saveExport takes a copy
     * when it starts.
     */
    private var exportLength = 0
    /**
     * Created on first access, which can be the close call in onPageStarted before any install.
     */
    private val weekBridge by lazy { WeekBridge(this, lifecycleScope) }
    /**
     * The picker sees the page URL only while safePage holds; its status text is translated with
     * say and JSON-quoted so it reaches the page as a JavaScript string literal.
     */
    private val attachments = AttachmentPicker(this, { if (safePage()) web.url else null }) { en, ru ->
        say(en, ru).also { value ->
            web.evaluateJavascript("window.brivenoField?.attachment(${JSONObject.quote(value)})", null)
        }
    }
    /**
     * The chat id comes from the fragment of a /family URL: for "/family#chat=abc" it is "abc",
     * while any other path, a missing fragment or one without the chat= prefix gives null.
     */
    private val chatCalls = ChatCall(this, {
        if (!safePage()) null else Uri.parse(web.url)
            .takeIf { it.path == "/family" }
            ?.fragment
            ?.takeIf { it.startsWith("chat=") }
            ?.removePrefix("chat=")
    }) { en, ru ->
        web.evaluateJavascript(
            "window.brivenoMessenger?.callResult(${JSONObject.quote(say(en, ru))})",
            null,
        )
    }
    /**
     * Whatever the answer, the tick runs again at once while foreground so signedIn sees the new
     * permission state; removing the callback first leaves only one tick queued.
     */
    val phoneMic = registerForActivityResult(ActivityResultContracts.RequestPermission()) {
        ui.removeCallbacks(tick)
        if (foreground) ui.post(tick)
    }
    /**
     * Clearing requestingAlerts lets signedIn ask for the microphone on the next tick, since that
     * request waits while this dialog is open.
     */
    val alertsPermission = registerForActivityResult(ActivityResultContracts.RequestPermission()) {
        requestingAlerts = false
        ui.removeCallbacks(tick)
        if (foreground) ui.post(tick)
    }
    /**
     * The page can change while the system dialog is open, so the grant needs the permission, an
     * origin that still passes trusted and a page for which safePage still holds; in any other
     * case the parked request is denied.
     */
    private val mic = registerForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        val request = audio
        audio = null
        // A null request means the WebView cancelled it in the meantime, and there is nothing to
        // answer.
        if (request == null || !granted || !trusted(request.origin) || !safePage()) request?.deny()
        else request.grant(arrayOf(PermissionRequest.RESOURCE_AUDIO_CAPTURE))
    }
    /**
     * Only a content URI from a successful pick is written to; the saving marker is cleared before
     * anything else so a new download can start even if this one fails.
     */
    private val save = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        val url = saving
        val target = result.data?.data
        saving = null
        if (result.resultCode != RESULT_OK || target == null || target.scheme != "content" || url == null || !safePage()) {
            // A cancelled or refused export still lets the page drop its pending download.
            if (url == "field-export" && safePage()) web.evaluateJavascript("window.brivenoField?.clearDownload()", null)
            return@registerForActivityResult
        }
        // saveTo runs the writing in lifecycleScope, so this callback returns at once.
        saveTo(target, url)
    }
    private val tick = tickRunnable(this)

    /**
     * Pulls the page export through downloadChunk(offset), checks each chunk's size and writes it
     * to the picked document, advancing offset by the chunk length until it reaches the reported
     * length. Any failure, including a bad chunk, a missing stream or a page change, ends in one
     * failure toast, and the finally block always asks the page to drop its pending download.
     */
    private suspend fun saveExport(target: Uri) {
        // Read once, so an export chosen while this one is written cannot change its length.
        val length = exportLength
        try {
            // Opening the document happens on the IO dispatcher; a null stream throws and reaches
            // the failure toast.
            val output = withContext(Dispatchers.IO) {
                requireNotNull(contentResolver.openOutputStream(target))
            }
            output.use { file ->
                var offset = 0
                while (offset < length) {
                    // Checked before every chunk, so a navigation away from the allowed pages
                    // mid-export throws and stops the loop.
                    check(safePage())
                    // The page hands out the export one JSON-encoded chunk at a time.
                    val returned = suspendCoroutine<String> { continuation ->
                        web.evaluateJavascript("window.brivenoField.downloadChunk($offset)") { value ->
                            continuation.resume(value)
                        }
                    }
                    // evaluateJavascript returns the JSON encoding of the result, so decoding once
                    // yields the chunk text; a null or non-string answer throws
                    // ClassCastException, which the generic catch turns into the toast.
                    val encoded = JSONTokener(returned).nextValue() as String
                    // Each chunk must be exactly min(49152, remaining) characters. For
                    // length 100000 that gives 49152, 49152, then 1696. A short, long or
                    // empty chunk throws, so the loop can never spin on a zero-length chunk.
                    check(encoded.length == minOf(49_152, length - offset))
                    // writeChunk throws IllegalStateException for any character above 0xFF, which
                    // also lands in the failure toast.
                    withContext(Dispatchers.IO) { file.writeChunk(encoded) }
                    offset += encoded.length
                }
            }
        } catch (e: CancellationException) {
            // Rethrown so that a cancelled lifecycleScope is not caught by the general handler and
            // reported as a failed download.
            throw e
        } catch (e: Exception) {
            toast("Download failed", "Не удалось скачать файл")
        } finally {
            // Runs after success, failure and cancellation alike, as long as safePage still holds.
            if (safePage()) web.evaluateJavascript("window.brivenoField?.clearDownload()", null)
        }
    }

    /**
     * Copies the outer HTML of the first child of the page's field-print dialog into a fresh
     * WebView with network, file and content access off, adds a fixed inline stylesheet, and
     * leaves printing to printInvoiceClient once that page has loaded. With no such dialog the
     * script returns '' and nothing happens.
     */
    private fun printInvoice() {
        web.evaluateJavascript("document.querySelector('dialog.field-print > :first-child')?.outerHTML || ''") { value ->
            val fragment = runCatching { JSONTokener(value).nextValue() as? String }.getOrNull().orEmpty()
            if (fragment.isEmpty()) return@evaluateJavascript
            // Any previous print WebView is destroyed before it is replaced.
            printPage?.destroy()
            printPage = WebView(this).also { page ->
                page.settings.blockNetworkLoads = true
                page.settings.allowFileAccess = false
                page.settings.allowContentAccess = false
                page.webViewClient = printInvoiceClient(this)
                page.loadDataWithBaseURL(
                    null,
                    "<meta charset=utf-8><style>body{font:12pt sans-serif;color:#162a40}table{width:100%;border-collapse:collapse}td,th{padding:7px;text-align:left;border-bottom:1px solid #ccc}dt,dd{display:inline-block;margin:6px}</style>$fragment",
                    "text/html",
                    "utf-8",
                    null,
                )
            }
        }
    }

    /**
     * Written by signedIn from the session role, so it reads false until the first session answer
     * has been seen.
     */
    fun familySession() =
        getSharedPreferences("field-ui", MODE_PRIVATE).getBoolean("familySession", false)
    /**
     * Runs from onPageFinished. On /family it only sets page flags and redraws cards when the page
     * defines them; on the other allowed paths it adds the Android stylesheet link, runs field.js
     * and installs the week bridge.
     */
    private fun installedStyle() {
        if (
            !safePage()) return
        if (Uri.parse(web.url).path == "/family") {
            web.evaluateJavascript("window.familyAndroid=true;window.familyDirectCalls=true;if(typeof cards==='function'&&me)cards()", null)
            return
        }
        // field.js is read from the bundled assets on every call.
        val asset = assets.open("field.js").bufferedReader().use { it.readText() }
        // The id check keeps repeat calls on the same document from adding a second link;
        // shouldInterceptRequest answers this stylesheet path from assets.
        web.evaluateJavascript("if(!document.getElementById('field-android-style')){const s=document.createElement('link');s.id='field-android-style';s.rel='stylesheet';s.href='/__android/field/v5.css';document.head.append(s);}", null)
        web.evaluateJavascript(asset, null)
        // The first lambda limits the bridge to the home path while safePage holds; the second
        // opens WeekActivity for a job only while the activity is in the foreground.
        weekBridge.install(
            web,
            { safePage() && Uri.parse(web.url).path == "/" },
            { jobId -> if (foreground) startActivity(Intent(this, WeekActivity::class.java).putExtra("job", jobId)) },
        )
    }
    var refresh: Job? = null
    companion object {
        /**
         * Set in onResume and cleared in onPause only if it still points to this instance;
         * Volatile because visibleThreads reads it before switching to the main thread.
         */
        @Volatile internal var resumed: FieldActivity? = null

        /**
         * Asks the resumed page which message threads it shows for account. The page's array is
         * stringified, so the returned value is decoded twice: ["a","b"] arrives as a JSON string
         * of that text, is decoded to the text, then parsed to the set {a, b}. No resumed
         * activity, a page for which safePage fails or any parse error gives an empty set.
         */
        internal suspend fun visibleThreads(account: String): Set<String> {
            // A quick check off the main thread; resumed is read again on the main thread because
            // onPause may clear it in between.
            if (resumed == null) return emptySet()
            return withContext(Dispatchers.Main.immediate) {
                val activity = resumed
                if (activity == null || !activity.safePage()) return@withContext emptySet<String>()
                suspendCoroutine { continuation ->
                    activity.web.evaluateJavascript(
                        "JSON.stringify(window.brivenoMessenger?.visibleThreads?.(${JSONObject.quote(account)}) || [])",
                    ) { value ->
                        val threads = runCatching {
                            val array = JSONArray(JSONTokener(value).nextValue() as String)
                            (0 until array.length()).map(array::getString).toSet()
                        }.getOrDefault(emptySet())
                        continuation.resume(threads)
                    }
                }
            }
        }
    }
    /**
     * With no stored week it does nothing. When the WebView is hidden or safePage fails,
     * WeekActivity opens without a job; otherwise the page's current calendarJob id is passed, and
     * a null or non-string answer also gives no job.
     */
    fun openWeek() =
        // Only an account with a stored week can open the offline view.
        if (WeekStore.active(this) == null) Unit
        else if (!web.isShown || !safePage()) openWeekStart(null)
        else web.evaluateJavascript("typeof calendarJob!=='undefined' && calendarJob ? calendarJob.id : null") { value ->
            openWeekStart((runCatching { JSONTokener(value).nextValue() as? String }.getOrNull()))
        }

    /**
     * Skipped while finishing or in the background, so a late JavaScript answer cannot start an
     * activity from behind.
     */
    private fun openWeekStart(jobId: String?) {
        if (!isFinishing && foreground) startActivity(
            Intent(this, WeekActivity::class.java).putExtra("job", jobId)
        )
    }

    /**
     * A peer of 1 to 80 characters becomes an encoded chat fragment, so "a b" gives "#chat=a%20b";
     * a missing, empty or longer peer opens "#messages".
     */
    fun familyUrl(intent: Intent) =
        "https://fieldline.example/family" + (intent.getStringExtra("peer")
            ?.takeIf { it.length in 1..80 }
            ?.let { "#chat=" + Uri.encode(it) }
            ?: "#messages")

    /**
     * Set by the OPEN_MESSAGES intent and cleared only once the inbox has actually opened, so each
     * signedIn call through openInboxIfReady retries it.
     */
    private var inboxPending = false

    fun openInboxIfReady() {
        if (!inboxPending || !safePage()) return
        // Owners go straight to the SMS inbox; everyone else asks field.js.
        val role = MessageAlerts.prefs(this).getString("role", null)
        if (role == "owner") {
            inboxPending = false
            web.loadUrl("https://fieldline.example/family#sms")
            return
        }
        // The page answers true only when its openInbox handled the request; any other answer
        // keeps the flag for the next attempt.
        web.evaluateJavascript("Boolean(window.brivenoField?.openInbox?.())") { value ->
            if (value == "true") inboxPending = false
        }
    }

    /**
     * setIntent matters because signedIn later builds the family URL from activity.intent, which
     * must be this new intent. For home and main actions an active call is brought to the front
     * instead and nothing else runs; the other actions are checked one after another.
     */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)
        if (intent.action in setOf("com.briveno.OPEN_HOME", Intent.ACTION_MAIN) &&
            SipService.openActiveCall(this)
        ) {
            return
        }
        if (intent.action == "com.briveno.OPEN_HOME") {
            // Without a page for which safePage holds, the home request is dropped.
            if (safePage()) web.loadUrl(
                if (familySession()) "https://fieldline.example/family" else "https://fieldline.example/"
            )
        }
        if (intent.action == "com.briveno.FAMILY_CHAT") {
            // The flag is set first; when the page can be replaced now it is loaded and the flag
            // cleared, otherwise signedIn loads the family URL after the next session answer.
            familyPending = true
            if (safePage()) {
                web.loadUrl(familyUrl(intent))
                familyPending = false
            }
        }
        if (intent.action == "com.briveno.crm.OPEN_MESSAGES") {
            inboxPending = true
            openInboxIfReady()
        }
        if (intent.action == "com.briveno.crm.OPEN_REQUESTS") {
            // The tick runs again at once so signedIn can move the page to the requests view.
            requestsPending = true
            ui.removeCallbacks(tick)
            ui.post(tick)
        }
    }

    // Only plain HTTPS on the CRM host and its default port counts as trusted.
    private fun trusted(uri: Uri) = uri.scheme == "https" &&
        uri.host == "fieldline.example" &&
        uri.userInfo == null && uri.port in setOf(-1, 443)

    /**
     * The path must match exactly: "/family" passes, "/family/" or "/api/v1/x" do not, and before
     * anything has loaded the null URL gives false.
     */
    fun safePage(): Boolean {
        val uri = web.url?.let(Uri::parse) ?: return false
        return trusted(uri) && uri.path in setOf("/", "/developer", "/chatgpt", "/family")
    }
    /**
     * Defaults to Russian, then onCreate reads the stored choice and signedIn overwrites it from
     * the session language.
     */
    var russian = true
    fun say(en: String, ru: String) = if (russian) ru else en
    fun toast(en: String, ru: String) {
        Toast.makeText(this, say(en, ru), Toast.LENGTH_LONG).show()
    }
    /**
     * The user last bound to WeekStore; stopPhone clears it so the next signed-in session binds
     * again.
     */
    var lastWeekUser: WeekUser? = null

    /**
     * Null job or number values are still put as extras; FieldPhoneActivity also receives the
     * current language.
     */
    private fun go(mode: String, id: String? = null, number: String? = null) =
        startActivity(Intent(this, FieldPhoneActivity::class.java).putExtra("mode", mode)
            .putExtra("ru", russian).putExtra("job", id).putExtra("number", number))

    /**
     * The pending flags come from the launching intent; onNewIntent sets them for later intents.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (intent.action in setOf("com.briveno.OPEN_HOME", Intent.ACTION_MAIN)) {
            // Bring an ongoing call back to the front once the first frame is up.
            window.decorView.post { if (!isFinishing && foreground) SipService.openActiveCall(this) }
        }
        familyPending = intent.action == "com.briveno.FAMILY_CHAT"
        requestsPending = intent.action == "com.briveno.crm.OPEN_REQUESTS"
        inboxPending = intent.action == "com.briveno.crm.OPEN_MESSAGES"
        // Read before the views are built because the button and panel texts are set once here
        // with say.
        russian = getSharedPreferences("field-ui", MODE_PRIVATE).getBoolean("ru", true)

        box = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL; setBackgroundColor(Color.WHITE) }
        setContentView(box)

        ViewCompat.setOnApplyWindowInsetsListener(box) { view, insets ->
            // Keep content clear of system bars, display cutouts and the keyboard.
            val safe = insets.getInsets(
                WindowInsetsCompat.Type.systemBars() or
                    WindowInsetsCompat.Type.displayCutout() or
                    WindowInsetsCompat.Type.ime(),
            )
            // Padding the root by these insets and returning CONSUMED keeps child views from
            // applying the same insets a second time.
            view.setPadding(safe.left, safe.top, safe.right, safe.bottom)
            WindowInsetsCompat.CONSUMED
        }

        // A 6-pixel bar across the top, shown only while a page is below 100 percent.
        progress = ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal)
        box.addView(progress, LinearLayout.LayoutParams.MATCH_PARENT, 6)

        // Hidden until a tick finds updateAvailable; the click opens the updates mode of
        // FieldPhoneActivity asking it to install the newer release.
        updateButton = Button(this).apply {
            visibility = View.GONE
            setOnClickListener {
                startActivity(Intent(this@FieldActivity, FieldPhoneActivity::class.java)
                    .putExtra("mode", "updates").putExtra("ru", russian)
                    .putExtra("installNewer", true))
            }
        }.also(box::addView)
        // Shown by failed when an offline week is stored.
        weekButton = Button(this).apply {
            visibility = View.GONE
            text = say("Offline · Open saved jobs", "Без связи · Открыть заявки")
            setOnClickListener { openWeek() }
        }.also(box::addView)

        // The error panel shown by failed; Try again calls load, and the drafts button carries a
        // tag so failed can hide it in a family session.
        trouble = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL; setPadding(32, 64, 32, 32); visibility = View.GONE
            addView(TextView(this@FieldActivity).apply {
                text = say("Unable to connect to Fieldline", "Не удалось подключиться к Fieldline"); textSize = 22f
            })
            addView(Button(this@FieldActivity).apply { text = say("Try again", "Повторить"); setOnClickListener { load() } })
            addView(Button(this@FieldActivity).apply {
                tag = "deviceDrafts"
                text = say("Device drafts", "Черновики устройства")
                setOnClickListener {
                    // Device drafts are not offered in a family session.
                    if (!familySession()) {
                        startActivity(Intent(this@FieldActivity, MainActivity::class.java))
                    }
                }
            })
        }.also(box::addView)
        // Weight 1 with zero height gives the WebView all the height the bars above leave.
        web = WebView(this).also { box.addView(it, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f)) }
        web.settings.apply {
            javaScriptEnabled = true
            domStorageEnabled = true
            allowFileAccess = false
            allowContentAccess = false
            mixedContentMode = android.webkit.WebSettings.MIXED_CONTENT_NEVER_ALLOW
            javaScriptCanOpenWindowsAutomatically = false
            setSupportMultipleWindows(false)
            mediaPlaybackRequiresUserGesture = true
        }
        CookieManager.getInstance().apply {
            // Third-party cookies are refused for this WebView only; first-party cookies still
            // feed downloadFile.
            setAcceptThirdPartyCookies(web, false)
        }

        web.webChromeClient = object : WebChromeClient() {
            override fun onProgressChanged(view: WebView, value: Int) {
                progress.progress = value
                progress.visibility = if (value < 100) View.VISIBLE else View.GONE
            }
            override fun onJsAlert(view: WebView, url: String, message: String, result: JsResult): Boolean {
                // A page that fails safePage gets its alert cancelled without a dialog; returning
                // true tells the WebView the app answered it.
                if (!safePage()) { result.cancel(); return true }
                AlertDialog.Builder(this@FieldActivity).setMessage(message)
                    .setPositiveButton(android.R.string.ok) { _, _ -> result.confirm() }
                    .setOnCancelListener { result.cancel() }.show()
                return true
            }
            override fun onJsConfirm(view: WebView, url: String, message: String, result: JsResult): Boolean {
                if (!safePage()) { result.cancel(); return true }
                AlertDialog.Builder(this@FieldActivity).setMessage(message)
                    .setPositiveButton(android.R.string.ok) { _, _ -> result.confirm() }
                    .setNegativeButton(android.R.string.cancel) { _, _ -> result.cancel() }
                    .setOnCancelListener { result.cancel() }.show()
                return true
            }

            // Only an audio request from a page for which safePage holds and an origin that passes
            // trusted is considered; anything else is denied. With RECORD_AUDIO already granted
            // the WebView is granted at once, otherwise the request is parked in audio until mic
            // reports the answer.
            override fun onPermissionRequest(request: PermissionRequest) {
                val safe = safePage() && trusted(request.origin) &&
                    PermissionRequest.RESOURCE_AUDIO_CAPTURE in request.resources
                if (!safe) {
                    request.deny()
                    return
                }
                if (checkSelfPermission(Manifest.permission.RECORD_AUDIO) ==
                    PackageManager.PERMISSION_GRANTED
                ) {
                    request.grant(arrayOf(PermissionRequest.RESOURCE_AUDIO_CAPTURE))
                    return
                }
                // The older waiting request is denied so it still receives an answer before it is
                // replaced.
                audio?.deny()
                audio = request
                mic.launch(Manifest.permission.RECORD_AUDIO)
            }
            // Clears the parked request so the mic callback finds null and does not answer a
            // cancelled request.
            override fun onPermissionRequestCanceled(request: PermissionRequest) {
                if (audio == request) audio = null
            }
            override fun onShowFileChooser(view: WebView, filePathCallback: ValueCallback<Array<Uri>>, fileChooserParams: FileChooserParams): Boolean =
                attachments.show(filePathCallback, fileChooserParams)
        }

        web.webViewClient = object : WebViewClient() {
            // Each navigation closes the week bridge; installedStyle installs it again once an
            // allowed page finishes.
            override fun onPageStarted(view: WebView, url: String?, favicon: Bitmap?) {
                weekBridge.close()
            }
            override fun shouldInterceptRequest(view: WebView, request: WebResourceRequest): WebResourceResponse? {
                // A logout locks the stored week data.
                if (request.method == "POST" && trusted(request.url) && request.url.path == "/api/v1/auth/logout") {
                    weekEpoch++
                    WeekStore.lock(this@FieldActivity)
                }
                // The Android stylesheet is served from the bundled assets.
                if (request.method == "GET" && trusted(request.url) && request.url.path == "/__android/field/v5.css") {
                    // Served straight from the field.css asset, so the stylesheet never reaches
                    // the network.
                    return WebResourceResponse("text/css", "utf-8", assets.open("field.css"))
                }
                return super.shouldInterceptRequest(view, request)
            }
            // Returning true cancels the WebView navigation. Subframes load only URLs that pass
            // trusted; main-frame URLs on the allowed paths load normally, and every other
            // main-frame URL is cancelled and handled natively, if at all.
            override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
                val uri = request.url
                if (!request.isForMainFrame) return !trusted(uri)
                if (trusted(uri) && uri.path in setOf("/", "/developer", "/chatgpt", "/family")) return false
                // Native actions need a trusted page and a user gesture.
                if (!safePage() || !request.hasGesture()) return true
                if (uri.scheme == "briveno-field") {
                    // In a family session only the family, alerts and updates actions run.
                    if (familySession() &&
                        uri.host !in setOf("family", "alerts", "updates")
                    ) return true
                    // On the /family page the phone action is also allowed, beside family, alerts
                    // and updates.
                    if (
                        (Uri.parse(web.url).path == "/family") &&
                        uri.host !in setOf("family", "phone", "alerts", "updates")
                    ) return true
                    // A call parameter turns a family or phone link into a chat call; a link that
                    // ChatCallTarget.from cannot read does nothing.
                    if (uri.host in setOf("family", "phone") && uri.getQueryParameter("call") != null) {
                        ChatCallTarget.from(uri)?.let(chatCalls::start)
                        return true
                    }
                    // Unknown hosts fall through without action and the navigation is still
                    // cancelled.
                    when (uri.host) {
                        "alerts", "updates" -> go(uri.host!!)
                        "offline" -> startActivity(Intent(this@FieldActivity, MainActivity::class.java))
                        "export" -> chooseExport()
                        "family" -> (uri.pathSegments.singleOrNull() ?: "").takeIf { it.length <= 80 }?.let {
                            startActivity(Intent(this@FieldActivity, FamilyDialActivity::class.java)
                                .putExtra("peer", it))
                        }
                        "week" -> openWeek()
                        "job" -> (uri.pathSegments.singleOrNull() ?: return true)
                            .takeIf { it.length in 1..200 && !it.contains('/') }?.let { go("phone", it) }
                        "map-address" -> {
                            // The return inside also leaves shouldOverrideUrlLoading itself,
                            // because also is inline, so one control character drops the whole
                            // link.
                            val address = (uri.getQueryParameter("address") ?: "")
                                .trim()
                                .also {
                                    // Addresses with control characters are refused.
                                    if (it.any(Char::isISOControl)) return true
                                }
                            // Empty addresses and those over 1,200 characters are ignored.
                            if (address.isNotEmpty() && address.length <= 1_200) {
                                val query = Uri.encode(address)
                                // The address is URL-encoded into a geo query; when no app handles
                                // it, startActivity throws and the same query goes to a web maps
                                // search, and if that fails too a toast explains it.
                                val location = Uri.parse("geo:0,0?q=$query")
                                runCatching {
                                    startActivity(Intent(Intent.ACTION_VIEW, location))
                                }.onFailure {
                                    val fallback = Uri.parse(
                                        "https://www.google.com/maps/search/?api=1&query=$query",
                                    )
                                    runCatching {
                                        startActivity(Intent(Intent.ACTION_VIEW, fallback))
                                    }.onFailure {
                                        toast(
                                            "No maps app available",
                                            "Не удалось открыть карты",
                                        )
                                    }
                                }
                            }
                        }
                        "share-address" -> {
                            val address = (uri.getQueryParameter("address") ?: "")
                                .trim()
                                .also {
                                    // Addresses with control characters are refused.
                                    if (it.any(Char::isISOControl)) return true
                                }
                            if (address.isNotEmpty() && address.length <= 1_200) {
                                // The address goes out as plain text through the system chooser,
                                // titled in the current language.
                                val send = Intent(Intent.ACTION_SEND)
                                    .setType(ClipDescription.MIMETYPE_TEXT_PLAIN)
                                    .putExtra(Intent.EXTRA_TEXT, address)
                                runCatching {
                                    startActivity(Intent.createChooser(
                                        send,
                                        say("Share address", "Поделиться адресом"),
                                    ))
                                }.onFailure {
                                    toast(
                                        "Unable to share this address",
                                        "Не удалось поделиться адресом",
                                    )
                                }
                            }
                        }
                        "phone" -> {
                            val number = uri.getQueryParameter("number")
                            // A missing number opens the phone screen without one; a present
                            // number must be 2 to 16 digits with an optional leading plus, so
                            // "+4930123" passes and "12-34" is dropped.
                            if (number != null && !Regex("[+]?[0-9]{2,16}").matches(number)) return true
                            go("phone", number = number)
                        }
                        "print" -> printInvoice()
                    }
                } else if (trusted(uri) && uri.path.orEmpty().startsWith("/api/v1/")) {
                    // A main-frame link to a file under /api/v1/ opens the save picker instead of
                    // loading.
                    chooseFile(uri.toString(), null, null)
                } else if (trusted(uri) && uri.path.orEmpty().startsWith("/downloads/")) {
                    // Links under /downloads/ open the updates screen rather than downloading in
                    // the WebView.
                    go("updates")
                } else if (uri.scheme == "tel") {
                    // Spaces, brackets, dots and dashes are stripped, so "+1 (555) 010-0199"
                    // becomes "+15550100199", which matches; numbers matching neither pattern are
                    // dropped.
                    val number = uri.schemeSpecificPart.replace(Regex("[ ().-]"), "")
                    if (number.matches(Regex("4[0-9]{3}|[+]?[1-9][0-9]{6,14}"))) {
                        go("phone", number = number)
                    }
                } else if (uri.scheme == "mailto") {
                    // A failure to find a mail app is ignored.
                    runCatching { startActivity(Intent(Intent.ACTION_SENDTO, uri)) }
                } else if (uri.scheme == "https" || uri.scheme == "geo") {
                    // https links off the allowed paths and geo links go to an external app; any
                    // other scheme is dropped.
                    runCatching { startActivity(Intent(Intent.ACTION_VIEW, uri)) }
                }
                return true
            }
            override fun onPageFinished(view: WebView, url: String) {
                // While the error panel is up, a finished load installs nothing and does not
                // restart the tick.
                if (safePage()) {
                    if (trouble.visibility != View.VISIBLE) {
                        installedStyle()
                        // Flushing writes the session cookies to storage as soon as an allowed
                        // page has loaded.
                        CookieManager.getInstance().flush()
                        ui.removeCallbacks(tick)
                        if (foreground) ui.post(tick)
                    }
                }
            }
            override fun onReceivedError(view: WebView, request: WebResourceRequest, error: WebResourceError) {
                // Only main-frame errors show the error panel; failed images or scripts are
                // ignored.
                if (request.isForMainFrame) failed()
            }
            override fun onReceivedHttpError(view: WebView, request: WebResourceRequest, errorResponse: WebResourceResponse) {
                // HTTP 400 and above for the main document counts as a failed load.
                if (request.isForMainFrame && errorResponse.statusCode >= 400) failed()
            }
        }

        // Downloads started by the page go through chooseFile, which accepts only /api/v1/ URLs
        // that pass trusted.
        web.setDownloadListener { url, _, disposition, mime, _ ->
            if (safePage()) chooseFile(url, disposition, mime)
        }
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            // Off the allowed pages back finishes the activity. Otherwise the messenger's back
            // handler is tried first, then the field one; only an answer of true counts as
            // handled, and anything else goes back in history or finishes.
            override fun handleOnBackPressed() {
                if (!safePage()) {
                    finish()
                    return
                }
                web.evaluateJavascript("Boolean(window.brivenoMessenger?.back?.() || window.brivenoField?.back())") { value ->
                    if (value != "true") {
                        if (web.canGoBack()) web.goBack() else finish()
                    }
                }
            }
        })
        load()
        // updateAvailable is set even in the background; the button appears on the next foreground
        // tick.
        lifecycleScope.launch {
            // The release check runs off the main thread.
            val release: UpdateRelease? = withContext(Dispatchers.IO) { update(this@FieldActivity) }
            updateAvailable = release != null
            if (updateAvailable && foreground) {
                ui.removeCallbacks(tick)
                ui.post(tick)
            }
        }
    }

    /**
     * Opens the save picker for a /api/v1/ URL that passes trusted while no other picker is open.
     * The name is guessed from URL, disposition and type, cut after the last slash and to 100
     * characters; a type without a slash becomes application/octet-stream.
     */
    private fun chooseFile(url: String, disposition: String?, mime: String?) {
        val uri = Uri.parse(url)
        if (!trusted(uri) || uri.path?.startsWith("/api/v1/") != true || saving != null) return
        saving = url
        val name = URLUtil.guessFileName(url, disposition, mime).substringAfterLast('/').take(100)
        save.launch(Intent(Intent.ACTION_CREATE_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE)
            .setType(if (mime?.contains('/') == true) mime else "application/octet-stream")
            .putExtra(Intent.EXTRA_TITLE, name))
    }

    /**
     * Asks the page for an export descriptor and opens the save picker for it. A descriptor that
     * is not a JSON array ends the attempt silently, as does a length that is missing (read as -1)
     * or outside 0 to 16,777,216.
     */
    private fun chooseExport() {
        if (saving != null) return
        web.evaluateJavascript("window.brivenoField.downloadInfo()") { value ->
            val descriptor = runCatching { JSONArray(value) }.getOrNull() ?: return@evaluateJavascript
            // The descriptor holds the file name, content type and byte length.
            val reportedByteLength = descriptor.optInt(2, -1)
            exportLength = reportedByteLength
            if (reportedByteLength !in 0..16_777_216) return@evaluateJavascript
            val rawName = descriptor.optString(0).substringAfterLast('/').take(100)
            // A blank name falls back to a fixed default name.
            val name = rawName.ifBlank { "fieldline-export" }
            // Parameters are stripped before the check, so "text/csv; charset=utf-8" becomes
            // "text/csv"; anything not shaped like type/subtype becomes application/octet-stream.
            val contentType = descriptor.optString(1).substringBefore(';')
                .takeIf { Regex("[a-zA-Z0-9.+-]+/[a-zA-Z0-9.+-]+").matches(it) }
                ?: "application/octet-stream"
            // The marker tells the save callback and saveTo to pull the file from the page instead
            // of the network.
            saving = "field-export"
            save.launch(Intent(Intent.ACTION_CREATE_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE)
                .setType(contentType).putExtra(Intent.EXTRA_TITLE, name))
        }
    }

    /**
     * Page exports go to saveExport. Other downloads read the cookie for the URL on the main
     * thread, then fetch on the IO dispatcher; IOException and IllegalStateException from
     * downloadFile both show the failure toast.
     */
    private fun saveTo(target: Uri, url: String) {
        if (url == "field-export") {
            lifecycleScope.launch {
                saveExport(target)
            }
            return
        }
        val cookie = CookieManager.getInstance().getCookie(url)
        lifecycleScope.launch {
            try {
                withContext(Dispatchers.IO) { downloadFile(url, cookie, this@FieldActivity, target) }
            } catch (_: IOException) {
                toast("Download failed", "Не удалось скачать файл")
            } catch (_: IllegalStateException) {
                toast("Download failed", "Не удалось скачать файл")
            }
        }
    }

    /**
     * Replaces the WebView with the error panel. With a stored week the week button appears, and
     * the first failure seen while foreground also opens the week view; openedWeekOnFailure keeps
     * later failures from opening it again.
     */
    private fun failed() {
        val user = WeekStore.active(this)
        if (user != null) {
            weekButton.visibility = View.VISIBLE
            if (foreground && !openedWeekOnFailure) {
                openedWeekOnFailure = true
                weekButton.post { openWeek() }
            }
        }
        updateButton.visibility = View.GONE
        // The drafts button is hidden in a family session, matching the click guard on it.
        trouble.findViewWithTag<View>("deviceDrafts")?.visibility =
            if (familySession()) View.GONE else View.VISIBLE
        trouble.visibility = View.VISIBLE
        web.visibility = View.GONE
        progress.visibility = View.GONE
    }

    /**
     * Hides the error panel before loading so onPageFinished does not skip installedStyle for the
     * new load.
     */
    private fun load() {
        trouble.visibility = View.GONE
        web.visibility = View.VISIBLE
        web.loadUrl("https://fieldline.example/")
    }

    /**
     * Runs when the tick sees a signed-out page. It bumps weekEpoch so tick answers already in
     * flight are dropped, locks the week store, clears the phone log session and message alerts,
     * and stops SipService only when a phone user is set or the service is running.
     */
    fun stopPhone() {
        weekEpoch++
        WeekStore.lock(this)
        lastWeekUser = null
        PhoneLog.clearSession(this)
        MessageAlerts.end(this)
        if (phoneUser == null && !SipService.isRunning()) return
        stopService(Intent(this, SipService::class.java))
        phoneUser = null
    }

    override fun onResume() {
        super.onResume()
        resumed = this
        foreground = true
        // Posts the tick at once; tick itself removes duplicates before rescheduling.
        ui.post(tick)
    }

    override fun onPause() {
        // Cleared only when still pointing at this instance, so another activity's onResume is not
        // undone.
        if (resumed === this) resumed = null
        foreground = false
        ui.removeCallbacks(tick)
        // Flushing keeps the session cookies in storage if the process is killed while paused.
        CookieManager.getInstance().flush()
        super.onPause()
    }

    override fun onDestroy() {
        weekBridge.close()
        attachments.close()
        // A microphone request still waiting for the dialog is denied so the WebView gets an
        // answer before it is destroyed.
        audio?.deny()
        printPage?.destroy()
        web.destroy()
        super.onDestroy()
    }

    var familyPending = false
    /**
     * True while the notification permission dialog is open; signedIn holds the microphone request
     * back until then.
     */
    var requestingAlerts = false
    var requestsPending = false
    var phoneUser: String? = null
    /**
     * Incremented on a logout POST and in stopPhone; the tick captures it before asking the page
     * and drops the answer if it has changed.
     */
    @Volatile var weekEpoch = 0L
    /**
     * Set in onResume and cleared in onPause; the tick stops rescheduling itself while it is
     * false.
     */
    var foreground = false
    /**
     * Set once by failed so the week view opens automatically only on the first failure.
     */
    var openedWeekOnFailure = false
    lateinit var weekButton: Button
    /**
     * The assignment SipService was last started with; a change restarts the service even for the
     * same account.
     */
    var lastAssignment: String? = null
    var updateAvailable = false

    private lateinit var progress: ProgressBar
    lateinit var trouble: LinearLayout
    lateinit var updateButton: Button
    /**
     * All tick posts and removals use this main-looper handler, so removeCallbacks(tick) reaches
     * every pending copy.
     */
    val ui = Handler(Looper.getMainLooper())
}

/**
 * The session tick. It follows the account the page is signed in to, then posts itself again
 * every 5 s while the activity is in the foreground.
 */
private fun tickRunnable(activity: FieldActivity): Runnable = object : Runnable {
    // Each permission is asked for at most once per activity. The activation key holds the
    // account, role, language and notification state last handed to MessageAlerts.
    private var alertsAsked = false
    private var micAsked = false
    private var activated: String? = null

    // Removing before reposting leaves at most one queued copy, however often the tick is posted.
    override fun run() {
        activity.ui.removeCallbacks(this)
        if (!activity.foreground) return
        // Rescheduled before the checks below, so the tick keeps running while the error panel is
        // up or safePage fails.
        activity.ui.postDelayed(this, 5_000)
        // Nothing is asked while the error panel is up or the page is not one of the allowed ones.
        if (activity.trouble.visibility == View.VISIBLE || !activity.safePage()) return
        // The text is set on every tick so a language change reaches the button.
        activity.updateButton.text = activity.say("Update available", "Доступно обновление")
        activity.updateButton.visibility = if (activity.updateAvailable) View.VISIBLE else View.GONE
        // Captured before the asynchronous call so the callback can detect a logout or stopPhone
        // that happened meanwhile.
        val epoch = activity.weekEpoch
        // field.js answers with the signed-in account, or an empty account once signed out.
        activity.web.evaluateJavascript("JSON.stringify(window.brivenoField?.session?.() ?? null)") { value ->
            // JSON.stringify makes the result a string, so it is decoded twice. A page without
            // field.js, or one that does not know its session yet, waits for the next tick.
            val session = runCatching { JSONObject(JSONTokener(value).nextValue() as String) }.getOrNull()
                ?: return@evaluateJavascript
            // A logout, pause or navigation while the page answered makes the answer stale.
            if (epoch != activity.weekEpoch || !activity.foreground || !activity.safePage()) return@evaluateJavascript
            val account = session.text("account")
            // activated is cleared so the next sign-in activates alerts again; stopPhone runs only
            // when something from a session is still left.
            if (account.isEmpty()) {
                activated = null
                if (activity.lastWeekUser != null || activity.phoneUser != null || SipService.isRunning() ||
                    MessageAlerts.prefs(activity).contains("account")
                ) activity.stopPhone()
                return@evaluateJavascript
            }
            signedIn(account, session.text("role"), session.text("assignment"), session.text("language"))
        }
    }

    // Runs for each tick that sees a signed-in account, in this order: language and family mode,
    // week store binding, message alerts, notification permission, the managed phone, then any
    // pending navigation. Each step compares with the value it last used so repeated ticks do
    // nothing new.
    private fun signedIn(account: String, role: String, assignment: String, language: String) {
        // An empty language keeps the current choice; "ru-RU" gives Russian and "en" gives
        // English.
        val ru = if (language.isEmpty()) activity.russian else language.startsWith("ru")
        val family = role == "family"
        // Preferences are written only when the language or family mode changes.
        if (ru != activity.russian || family != activity.familySession()) {
            activity.russian = ru
            activity.getSharedPreferences("field-ui", Context.MODE_PRIVATE).edit()
                .putBoolean("ru", ru).putBoolean("familySession", family).apply()
        }

        val user = WeekUser(account, role)
        // The store is bound again only when the user differs from the last one bound.
        if (activity.lastWeekUser != user) {
            // bind locks the store instead for a role without an offline week.
            WeekStore.bind(activity, user)
            activity.lastWeekUser = user
            if (role in WeekStore.roles) WeekSync.schedule(activity)
        }

        // A key such as "acc|r|true|false" changes when notifications are later permitted, so
        // MessageAlerts.activate runs again with the new state.
        val key = listOf(account, role, ru, MessageAlerts.permitted(activity)).joinToString("|")
        if (key != activated) {
            activated = key
            MessageAlerts.activate(activity, account, role, ru)
        }
        // The notification permission exists only from Android 13; it is asked once per activity
        // and only when MessageAlerts is enabled but not yet permitted.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && !alertsAsked && !activity.requestingAlerts &&
            MessageAlerts.enabled(activity) && !MessageAlerts.permitted(activity)
        ) {
            alertsAsked = true
            activity.requestingAlerts = true
            activity.alertsPermission.launch(Manifest.permission.POST_NOTIFICATIONS)
        }

        val phone = activity.getSharedPreferences("managed-phone", Context.MODE_PRIVATE)
        // BootReceiver reads the assignment from here to restore the phone after a reboot.
        if (phone.getString("assignment:$account", null) != assignment) {
            phone.edit().putString("assignment:$account", assignment).apply()
        }
        // The per-account switch defaults to on; an eligible account without the microphone
        // permission asks for it, and one with it starts the service when account or assignment
        // changed.
        if (PhoneAssignment.eligible(role, assignment) && phone.getBoolean(account, true)) {
            if (activity.checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
                // One system dialog at a time: the microphone waits for the notification answer.
                if (!micAsked && !activity.requestingAlerts) {
                    micAsked = true
                    activity.phoneMic.launch(Manifest.permission.RECORD_AUDIO)
                }
            } else if (activity.phoneUser != account || activity.lastAssignment != assignment) {
                // A running service takes the same account as a nudge to refresh its profile.
                try {
                    // phoneUser and lastAssignment are updated only after a successful start, so
                    // after a recorded failure the next tick tries again.
                    activity.startForegroundService(Intent(activity, SipService::class.java).setAction("managed")
                        .putExtra("technician", account).putExtra("field", true))
                    activity.phoneUser = account
                    activity.lastAssignment = assignment
                } catch (error: RuntimeException) {
                    PhoneDiagnostics.record(activity, "phone_service_start", error)
                }
            }
        } else if (activity.phoneUser != null) {
            // A role or assignment that is no longer eligible stops the service this activity
            // started.
            activity.stopService(Intent(activity, SipService::class.java))
            activity.phoneUser = null
            activity.lastAssignment = null
        }

        // Pending navigation waits until the session is known; the family chat wins over the
        // requests view, which waits for a later tick.
        if (activity.familyPending) {
            activity.familyPending = false
            activity.web.loadUrl(activity.familyUrl(activity.intent))
        } else if (activity.requestsPending) {
            activity.requestsPending = false
            activity.web.loadUrl("https://fieldline.example/#requests")
        }
        activity.openInboxIfReady()
    }
}

/** The print WebView's client: once the invoice page has loaded, it goes to Android printing. */
private fun printInvoiceClient(activity: FieldActivity) = object : WebViewClient() {
    // Limits each print WebView to one print job, however often onPageFinished fires.
    private var printed = false

    override fun onPageFinished(view: WebView, url: String?) {
        if (printed || activity.isFinishing) return
        printed = true
        val name = activity.say("Invoice", "Счёт")
        // Default print attributes leave page size and margins to the system print dialog.
        activity.getSystemService(PrintManager::class.java)
            .print(name, view.createPrintDocumentAdapter(name), PrintAttributes.Builder().build())
    }
}

/**
 * Downloads a trusted /api/v1/ file with the page's cookie into the document the user picked. A
 * failed request throws IOException, a refused one IllegalStateException.
 */
private fun downloadFile(url: String, cookie: String?, activity: FieldActivity, target: Uri) {
    val connection = URL(url).openConnection() as HttpsURLConnection
    try {
        // A redirect fails the status check instead of leaving the trusted host.
        connection.instanceFollowRedirects = false
        // Connecting may take up to 15 seconds, and each read may wait up to 30 seconds.
        connection.connectTimeout = 15_000
        connection.readTimeout = 30_000
        if (!cookie.isNullOrEmpty()) connection.setRequestProperty("Cookie", cookie)
        // Reading responseCode sends the request; any status other than 200, including 204 or a
        // 3xx, throws IllegalStateException, which saveTo reports.
        check(connection.responseCode == HttpsURLConnection.HTTP_OK)
        // Both streams are closed by use, and the connection is released in finally even when the
        // status check throws.
        connection.inputStream.use { input ->
            checkNotNull(activity.contentResolver.openOutputStream(target)).use { input.copyTo(it) }
        }
    } finally {
        connection.disconnect()
    }
}

/** Writes one export chunk, in which each character stands for one byte. */
private fun OutputStream.writeChunk(chunk: String) =
    write(ByteArray(chunk.length) { index -> chunk[index].code.also { check(it <= 0xFF) }.toByte() })

/**
 * The background update check. Null when nothing is newer or the check fails, since it runs in
 * lifecycleScope, where a throw would crash the activity.
 */
private fun update(context: Context): UpdateRelease? = try {
    // The manifest URL is fixed at build time in BuildConfig.
    UpdateClient(context).check(BuildConfig.UPDATE_MANIFEST_URL)
} catch (_: Exception) {
    null
}
