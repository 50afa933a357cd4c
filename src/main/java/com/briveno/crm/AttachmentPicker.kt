/*
 * Answers a WebView file-chooser request with the system photo picker, a document picker or the
 * camera, and returns the chosen content URIs through the WebView callback. show records the open
 * callback and the page that asked. Results from the permission prompt and from launched
 * activities count only while that page is still current; otherwise the callback gets null. finish
 * is the shared exit: it discards any pending camera output, dismisses the dialog and answers the
 * callback.
 */
package com.briveno.crm

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.content.ActivityNotFoundException
import android.content.ContentResolver
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.widget.Toast

import androidx.activity.ComponentActivity
import androidx.activity.result.contract.ActivityResultContracts

class AttachmentPicker(
    private val activity: ComponentActivity,
    private val currentPage: () -> String?,
    private val label: (String, String) -> String
) {

    /**
     * Non-null while a request is open; show refuses a second request until finish clears it.
     */
    private var callback: ValueCallback<Array<Uri>>? = null
    private var dialog: AlertDialog? = null
    /**
     * Page address captured in show; a result that arrives after currentPage() has changed is
     * treated as a cancel.
     */
    private var page: String? = null
    private var multiple = false
    /**
     * Camera output waiting for the launcher result; its URI grants are revoked whether it is
     * consumed or discarded.
     */
    private var capture: JobCameraOutput? = null
    /**
     * Remembers video or picture across the permission prompt, so the camera opens in the
     * requested mode.
     */
    private var pendingVideo = false

    private val cameraPermission = activity.registerForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { granted ->
        when {
            // The camera launches only if the request is still open, the page is unchanged and
            // permission was granted. Returning skips the finish below, which would otherwise
            // answer the callback with null.
            callback?.takeIf { page == currentPage() && granted } != null -> {
                launchCamera(pendingVideo)
                return@registerForActivityResult
            }
            // A denial is reported only while a request is open; if the page changed after a
            // grant, the request finishes silently.
            !granted && callback != null -> notifyPicker(
                "Camera permission is needed to take a picture or video",
                "Для съёмки нужен доступ к камере"
            )
        }
        finish(null)
    }

    private val launcher = activity.registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result ->
        capture?.let { output ->
            capture = null
            // A capture counts only if the camera returned OK and the page did not change
            // meanwhile.
            val delivered = result.resultCode == Activity.RESULT_OK
                && page == currentPage()
            // Example: a 12 MiB video is 12582912 bytes, above the 10485760-byte limit, so it is
            // rejected even when delivered.
            val oversized = output.file.length() > MAX_ATTACHMENT_BYTES
            val uri = output.complete(delivered)
            activity.revokeUriPermission(
                output.uri,
                Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION
            )
            // Finish here when there is a camera URI, the capture was cancelled, or the file is
            // too large. Only a delivered capture within the limit and without a URI falls
            // through, and then whatever the camera app put in the result intent is read.
            if (uri != null || !delivered || oversized) {
                if (delivered && oversized) notifyPicker(
                    "The attachment exceeds 10 MB",
                    "Вложение больше 10 МБ"
                )
                finish(uri?.let { arrayOf(it) })
                return@registerForActivityResult
            }
            if (result.data?.data == null) notifyPicker(
                "The camera returned no file",
                "Камера не передала файл"
            )
        }
        val data = result.data
        // The linked set drops a URI that appears in both data and clipData and keeps the order,
        // so in single mode take(1) keeps the primary data URI when there is one.
        val picked = linkedSetOf<Uri>()
        if (result.resultCode == Activity.RESULT_OK && data != null && page == currentPage()) {
            data.data?.let(picked::add)
            val clip = data.clipData
            for (index in 0 until (clip?.itemCount ?: 0)) {
                clip?.getItemAt(index)?.uri?.let(picked::add)
            }
        }
        // Keep only content URIs that are not served by this app's own providers
        val files = picked.filter { uri ->
            uri.scheme == ContentResolver.SCHEME_CONTENT
                && !uri.authority.isNullOrEmpty()
                && activity.packageManager.resolveContentProvider(uri.authority!!, 0)
                    ?.applicationInfo
                    ?.uid != activity.applicationInfo.uid
        }.let { if (multiple) it else it.take(1) }
        // An authority that resolves to no provider gives a null uid and so passes the filter
        // above. An empty selection is delivered as null, the same as a cancel.
        finish(files.takeIf { it.isNotEmpty() }?.toTypedArray())
    }

    /**
     * The output is stored before launching so the launcher result can find it. Any failure while
     * creating it or starting the camera reports the camera as unavailable and closes the request.
     */
    private fun launchCamera(video: Boolean) {
        try {
            val output = JobCameraOutput.create(activity, video)
            capture = output
            launcher.launch(output.intent())
        } catch (_: Exception) {
            notifyPicker(
                "Camera unavailable",
                "Не удалось открыть камеру"
            )
            finish(null)
        }
    }

    /**
     * Launches at once when CAMERA is already granted; otherwise it asks first and lets
     * cameraPermission continue.
     */
    private fun requestCamera(video: Boolean) {
        pendingVideo = video
        if (activity.checkSelfPermission(Manifest.permission.CAMERA)
            == PackageManager.PERMISSION_GRANTED
        ) launchCamera(video) else cameraPermission.launch(Manifest.permission.CAMERA)
    }

    private fun notifyPicker(english: String, russian: String) {
        Toast.makeText(
            activity,
            label(english, russian),
            Toast.LENGTH_LONG
        ).show()
    }

    /**
     * Always returns true, telling the WebView the chooser is handled. A request with no current
     * page, or one made while another is still open, is answered with null at once.
     */
    fun show(cb: ValueCallback<Array<Uri>>, params: WebChromeClient.FileChooserParams): Boolean {
        val requested = currentPage()
        if (requested == null || callback != null) {
            cb.onReceiveValue(null)
            return true
        }

        page = requested
        callback = cb
        multiple = params.mode == WebChromeClient.FileChooserParams.MODE_OPEN_MULTIPLE
        val requestedTypes = AttachmentTypes(params.acceptTypes)
        // The /family path, or a multiple request that accepts both vCard and PDF, counts as a
        // chat attachment, which later widens the document picker to every type.
        val sharedFolder = Uri.parse(requested).path == "/family"
        val chatAttachments = sharedFolder
            || (multiple && "text/vcard" in requestedTypes.types && "application/pdf" in requestedTypes.types)
        // The root page in single mode opens the camera directly when capture is asked for only
        // images or only videos; image-and-video requests still get the dialog.
        val rootPage = !chatAttachments && !multiple
            && Uri.parse(requested).path == "/"
        val cameraOnly = rootPage
            && params.isCaptureEnabled
            && (requestedTypes.visualType == ActivityResultContracts.PickVisualMedia.ImageOnly
                || requestedTypes.visualType == ActivityResultContracts.PickVisualMedia.VideoOnly)
        if (cameraOnly) {
            requestCamera(requestedTypes.visualType == ActivityResultContracts.PickVisualMedia.VideoOnly)
            return true
        }
        // Without image or video types the photo picker cannot be built, so the document picker
        // opens directly.
        if (requestedTypes.visualType == null) {
            showStart(this, requestedTypes, chatAttachments, gallery = false)
            return true
        }

        // Item 0 is the gallery and item 1 is documents. Item 2, recording video, exists only on
        // the root page for video-only requests, which is why which == 2 maps to the camera.
        val choices = buildList {
            add(
                when (requestedTypes.visualType) {
                    ActivityResultContracts.PickVisualMedia.ImageOnly -> label("Photos", "Фото")
                    ActivityResultContracts.PickVisualMedia.VideoOnly -> label("Videos", "Видео")
                    else -> label("Photos and videos", "Фото и видео")
                }
            )
            add(label("Files", "Файлы"))
        }.toMutableList()
        if (rootPage && requestedTypes.visualType == ActivityResultContracts.PickVisualMedia.VideoOnly) {
            choices.add(label("Record video", "Снять видео"))
        }

        // Cancelling the dialog answers the callback with null; choosing an item hands over to the
        // camera or to showStart.
        dialog = AlertDialog.Builder(activity)
            .setTitle(label("Attach", "Прикрепить"))
            .setItems(choices.toTypedArray()) { _, which ->
                if (which == 2) requestCamera(true)
                else showStart(this, requestedTypes, chatAttachments, which == 0)
            }
            .setOnCancelListener { finish(null) }
            .show()
        return true
    }

    companion object {
        /**
         * 10 × 1024 × 1024 = 10485760 bytes.
         */
        private const val MAX_ATTACHMENT_BYTES = 10L * 1024 * 1024

        /**
         * If no activity handles the gallery intent, it retries once with documents. If documents
         * also fail, it shows a toast and finishes with null.
         */
        private fun showStart(
            picker: AttachmentPicker,
            types: AttachmentTypes,
            chatAttachments: Boolean,
            gallery: Boolean
        ) {
            try {
                val intent = if (gallery) types.gallery(picker.multiple, picker.activity)
                else types.documents(picker.multiple, picker.activity, chatAttachments)
                picker.launcher.launch(intent)
            } catch (_: ActivityNotFoundException) {
                if (gallery) {
                    showStart(picker, types, chatAttachments, false)
                } else {
                    Toast.makeText(
                        picker.activity,
                        picker.label(
                            "File picker unavailable",
                            "Не удалось открыть файлы"
                        ),
                        Toast.LENGTH_LONG
                    ).show()
                    picker.finish(null)
                }
            }
        }
    }

    /**
     * Cancels any open request and answers it with null.
     */
    fun close() = finish(null)

    /**
     * Clears callback and page before calling onReceiveValue, so a re-entrant finish cannot answer
     * the same callback twice.
     */
    private fun finish(uris: Array<Uri>?) {
        capture?.let { output ->
            output.complete(false)
            activity.revokeUriPermission(
                output.uri,
                Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION
            )
        }
        capture = null
        val pending = callback
        callback = null
        page = null
        dialog?.dismiss()
        dialog = null
        pending?.onReceiveValue(uris)
    }
}
