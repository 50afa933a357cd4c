package com.briveno.crm

import org.json.JSONObject
import java.net.URL
import javax.net.ssl.HttpsURLConnection

/** Reaches the backend stand-in (stubs/backend) that the build starts beside the tests. */
object StubBackend {
    fun await() {
        val until = System.currentTimeMillis() + 120_000
        while (true) {
            try { control("ping"); return } catch (e: Exception) {
                if (System.currentTimeMillis() > until) throw IllegalStateException("backend stand-in not answering", e)
                Thread.sleep(500)
            }
        }
    }

    /** GET https://crm.example/__stub/<path>, or POST with [body]. */
    fun control(path: String, body: JSONObject? = null): JSONObject {
        val c = URL("https://crm.example/__stub/$path").openConnection() as HttpsURLConnection
        c.connectTimeout = 5000
        c.readTimeout = 15000
        if (body != null) {
            c.requestMethod = "POST"
            c.doOutput = true
            c.setRequestProperty("Content-Type", "application/json")
            c.outputStream.use { it.write(body.toString().toByteArray()) }
        }
        return c.inputStream.use { JSONObject(it.readBytes().decodeToString()) }.also { c.disconnect() }
    }
}
