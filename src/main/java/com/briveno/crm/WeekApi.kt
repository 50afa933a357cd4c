/*
 * Sends requests to the service's versioned HTTPS API with a session cookie and returns the parsed
 * JSON reply. The companion's cookie reads that cookie from the WebView cookie store on the main
 * thread, and it is passed to the constructor before call runs on the IO dispatcher. Non-2xx
 * replies raise ApiFailure and non-JSON replies raise IOException.
 */
package com.briveno.crm

import android.webkit.CookieManager
import java.io.IOException
import java.net.URL
import javax.net.ssl.HttpsURLConnection
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

class WeekApi(private val cookie: String) {
    suspend fun call(path: String, data: JSONObject? = null, jpeg: ByteArray? = null, rev: Int? = null): JSONObject =
        withContext(Dispatchers.IO) {
            val connection = URL("https://service.example/api/v1/$path").openConnection() as HttpsURLConnection
            try {
                // Redirects aren't followed, so a 3xx reply reaches the status check below and
                // fails.
                connection.instanceFollowRedirects = false
                connection.useCaches = false
                connection.connectTimeout = 5_000
                connection.readTimeout = 12_000
                connection.setRequestProperty("Cookie", cookie)
                connection.setRequestProperty("Accept", "application/json")
                if (data != null || jpeg != null) {
                    // A JPEG body wins when both are given; the request stays a GET only when both
                    // are null.
                    val payload = jpeg ?: requireNotNull(data).toString().toByteArray()
                    connection.requestMethod = "POST"
                    connection.doOutput = true
                    connection.setFixedLengthStreamingMode(payload.size)
                    connection.setRequestProperty("Origin", "https://service.example")
                    connection.setRequestProperty("Content-Type", if (jpeg == null) "application/json" else "image/jpeg")
                    // The revision header is sent only with a body.
                    rev?.let { connection.setRequestProperty("X-Job-Revision", it.toString()) }
                    connection.outputStream.use { it.write(payload) }
                }
                if (connection.responseCode !in 200..299) {
                    // A missing or unparsable error body yields an empty message, so the status
                    // code is still reported.
                    val message = runCatching {
                        JSONObject(connection.errorStream.bufferedReader().use { it.readText() }).text("error")
                    }.getOrDefault("")
                    throw ApiFailure(connection.responseCode, message)
                }
                // A null content type becomes empty and fails; the prefix check still accepts
                // parameters such as a charset.
                val type = connection.contentType.orEmpty()
                if (!type.startsWith("application/json")) throw IOException("unexpected response")
                JSONObject(connection.inputStream.bufferedReader().use { it.readText() })
            } finally {
                // The connection is released on success and on every thrown error.
                connection.disconnect()
            }
        }

    companion object {
        suspend fun cookie(): String = withContext(Dispatchers.Main.immediate) {
            CookieManager.getInstance().getCookie("https://service.example/api/v1/me").orEmpty()
        }
    }
}
