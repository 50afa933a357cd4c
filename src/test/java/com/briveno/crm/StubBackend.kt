package com.briveno.crm

import android.app.job.JobParameters
import android.os.Bundle
import android.os.PersistableBundle
import android.webkit.CookieManager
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

    /** Signs in on the stand-in as the web app does and hands the cookie to the WebView's store. */
    fun cookie(host: String, user: String): String {
        val cookie = (URL("https://$host/api/v1/auth/session").openConnection() as HttpsURLConnection).run {
            requestMethod = "POST"; doOutput = true
            setRequestProperty("Content-Type", "application/json")
            outputStream.use { it.write(JSONObject().put("username", user).put("password", "$user-pass").toString().toByteArray()) }
            JSONObject(inputStream.bufferedReader().readText()).getString("cookie")
        }
        CookieManager.getInstance().setCookie("https://$host", cookie)
        return cookie
    }
}

/** What JobScheduler hands the job [id] when it starts it (the constructor is hidden). */
fun jobParameters(id: Int) = JobParameters::class.java.declaredConstructors.first { it.parameterCount == 13 }
    .newInstance(null, null, id, PersistableBundle(), Bundle(), null, 0, false, false, false, null, null, null) as JobParameters
