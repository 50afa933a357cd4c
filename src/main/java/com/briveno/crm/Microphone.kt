/*
 * Records microphone audio as AAC in an MPEG-4 temp file in the cache directory. start discards
 * any earlier recording before opening a new one. finish stops the recorder and hands back the
 * file, while abort releases the recorder and deletes the file. The recorder and file fields are
 * always set and cleared together.
 */
package com.briveno.crm

import android.content.Context
import android.media.MediaRecorder
import android.os.Build
import java.io.File
import java.io.IOException

class Microphone(private val context: Context) {
    private var recorder: MediaRecorder? = null
    private var file: File? = null

    @Throws(IOException::class)
    fun start() {
        // Clearing first means a second call to start doesn't leak the earlier recorder or file.
        abort()
        val output = File.createTempFile("briveno-voice-", ".m4a", context.cacheDir)
        val builder = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) MediaRecorder(context)
        else @Suppress("DEPRECATION") MediaRecorder()
        // The fields are set before configuring so that abort in the catch can release the
        // recorder and delete the file.
        file = output
        recorder = builder
        try {
            builder.setAudioSource(MediaRecorder.AudioSource.MIC)
            builder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4)
            builder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC)
            builder.setOutputFile(output.absolutePath)
            builder.prepare()
            builder.start()
        } catch (error: Exception) {
            abort()
            throw error
        }
    }

    fun finish(): File {
        // Throws IllegalStateException when start wasn't called or the recording was already
        // aborted.
        val builder = checkNotNull(recorder)
        val output = checkNotNull(file)
        try {
            builder.stop()
            // Cleared only after stop succeeds, so the finally keeps the file; if stop throws, the
            // field is still set and the finally deletes the file.
            file = null
        } finally {
            builder.release()
            recorder = null
            file?.delete()
            file = null
        }
        return output
    }

    fun abort() {
        runCatching { recorder?.release() }
        recorder = null
        file?.delete()
        file = null
    }
}
