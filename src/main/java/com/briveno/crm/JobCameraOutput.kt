/*
 * Prepares a cache file and content URI for a camera app to write a job photo or video into, then
 * checks the result. create makes the file and its FileProvider URI under authority packageName +
 * ".jobmedia". intent hands that URI to the capture activity with read and write grants. complete
 * keeps the URI or deletes the file once the camera returns.
 */
package com.briveno.crm

import android.content.ClipData
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.MediaStore
import androidx.core.content.FileProvider
import java.io.File
import java.io.IOException

class JobCameraOutput(
    val file: File,
    val uri: Uri,
    private val video: Boolean
) {
    fun intent(): Intent = Intent(
        if (video) MediaStore.ACTION_VIDEO_CAPTURE else MediaStore.ACTION_IMAGE_CAPTURE
    ).putExtra(MediaStore.EXTRA_OUTPUT, uri).apply {
        // Setting clipData makes the grant flags cover the output URI, which EXTRA_OUTPUT alone
        // doesn't carry.
        clipData = ClipData.newRawUri("job attachment", uri)
        addFlags(
            Intent.FLAG_GRANT_READ_URI_PERMISSION or
                Intent.FLAG_GRANT_WRITE_URI_PERMISSION
        )
        if (video) {
            // Quality 0 asks for low-quality video, which helps stay under the size limit.
            putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 0)
            putExtra(MediaStore.EXTRA_SIZE_LIMIT, MAX_BYTES)
        }
    }

    fun complete(success: Boolean): Uri? {
        // An empty file, or one over 10,485,760 bytes (10 MiB), counts as failed even when the
        // camera reports success, and is removed.
        if (success && file.length() in 1..MAX_BYTES) return uri
        file.delete()
        return null
    }

    companion object {
        const val MAX_BYTES = 10_485_760L

        @Throws(IOException::class)
        fun create(context: Context, video: Boolean): JobCameraOutput {
            val directory = File(context.cacheDir, "job-captures")
            // Fails only when the directory is absent and can't be created.
            if (!directory.isDirectory && !directory.mkdirs()) {
                throw IOException("Camera cache unavailable")
            }
            // Captures older than a day are dropped.
            val cutoff = System.currentTimeMillis() - 86_400_000L
            directory.listFiles()
                ?.filter { it.isFile && it.lastModified() < cutoff }
                ?.forEach { it.delete() }
            val file = File.createTempFile(
                "capture-",
                if (video) ".mp4" else ".jpg",
                directory
            )
            return try {
                JobCameraOutput(
                    file,
                    FileProvider.getUriForFile(
                        context,
                        context.packageName + ".jobmedia",
                        file
                    ),
                    video
                )
            } catch (error: RuntimeException) {
                // Removes the temp file when no URI can be built for it, so the failure leaves no
                // orphan file.
                file.delete()
                throw error
            }
        }
    }
}
