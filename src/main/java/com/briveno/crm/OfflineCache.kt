package com.briveno.crm

import android.content.Context
import android.util.AtomicFile
import org.json.JSONObject
import java.io.File
import java.net.URLEncoder

/**
 * A named store of JSON objects, one file per key. Stores that must last (session vault, outbox,
 * week) live in the app's files; the rest (the offline row snapshot) in its cache, which the system
 * may drop.
 */
class OfflineCache(context: Context, name: String, lasting: Boolean = false) {

    private val folder = File(if (lasting) context.filesDir else context.cacheDir, "offline/${encode(name)}")

    private fun file(key: String) = AtomicFile(File(folder, encode(key)))

    fun load(key: String): JSONObject? = synchronized(lock) {
        val file = file(key)
        if (!file.baseFile.exists()) return null
        JSONObject(String(file.readFully(), Charsets.UTF_8))
    }

    fun save(key: String, value: JSONObject): Unit = synchronized(lock) {
        folder.mkdirs()
        val file = file(key)
        val out = file.startWrite()
        try {
            out.write(value.toString().toByteArray(Charsets.UTF_8))
            file.finishWrite(out)
        } catch (error: Exception) {
            file.failWrite(out)
            throw error
        }
    }

    fun remove(key: String): Unit = synchronized(lock) { file(key).delete() }

    fun clear(): Unit = synchronized(lock) { folder.deleteRecursively() }

    /** Drops the stored photos ("pic-" keys) that are not in [used]. */
    fun removeUnusedPhotos(used: Set<String>): Unit = synchronized(lock) {
        folder.listFiles()?.forEach {
            if (it.name.startsWith("pic-") && !it.name.contains('.') && it.name !in used) file(it.name).delete()
        }
    }

    private companion object {
        val lock = Any()
        fun encode(value: String): String = URLEncoder.encode(value, "UTF-8")
    }
}
