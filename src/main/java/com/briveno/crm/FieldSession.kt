/*
 * Sends JSON requests to one fixed origin, and each request is authenticated with the cookies that
 * the WebView CookieManager holds for its URL. Each public helper builds a relative path and
 * passes it to call. call reads the cookie on the main thread, sends the HTTPS request on the IO
 * dispatcher and parses the body as a JSONObject. JobContact.resolve chains three lookups (the
 * current user, then the job, then the job's customer) and returns a dialable contact only when
 * the role checks pass.
 */
package com.briveno.crm

import android.net.Uri
import android.webkit.CookieManager
import java.io.IOException
import java.net.URL
import javax.net.ssl.HttpsURLConnection
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

object FieldSession {

    const val ORIGIN = "https://crm.fieldops.example"

    /**
     * A null after sends no query; otherwise it is URL-encoded as the only parameter.
     */
    suspend fun messageAlerts(after: String?): JSONObject =
        call("mobile/message-alerts" + (after?.let { "?after=" + Uri.encode(it) } ?: ""))

    suspend fun me(): JSONObject = call("me")

    /**
     * An empty JSONObject body still makes call send a POST instead of a GET.
     */
    suspend fun enableOwner(): JSONObject = call("owner/phone/enable", JSONObject())

    suspend fun profile(role: String): JSONObject {
        require(role in setOf("owner", "technician", "family", "dispatcher"))
        // Only the owner path gets the query, giving "owner/sip-config?profile=business" but plain
        // "technician/sip-config".
        return call("$role/sip-config${if (role == "owner") "?profile=business" else ""}")
    }

    internal suspend fun call(path: String, body: JSONObject? = null): JSONObject {
        // Rejecting a leading slash, ".." and "://" keeps every request under ORIGIN/api/v1.
        require(!path.startsWith('/') && ".." !in path && "://" !in path)
        val url = "$ORIGIN/api/v1/$path"
        // A missing cookie becomes an empty string and fails as 401 before any network work.
        val cookie = withContext(Dispatchers.Main.immediate) {
            CookieManager.getInstance().getCookie(url)
        }.orEmpty()
        if (cookie.isEmpty()) throw ApiFailure(401, "authentication_required")
        return withContext(Dispatchers.IO) {
            val connection = URL(url).openConnection() as HttpsURLConnection
            try {
                // With redirects off, a 3xx response reaches the status check and raises
                // ApiFailure.
                connection.instanceFollowRedirects = false
                connection.connectTimeout = 6_000
                // Family alert paths with &wait=1 get a 25 s read timeout; all others get 10 s.
                connection.readTimeout = if (path.startsWith("family/alerts?") && path.contains("&wait=1")) 25_000 else 10_000
                connection.useCaches = false
                connection.setRequestProperty("Accept", "application/json")
                connection.setRequestProperty("Cookie", cookie)
                if (body != null) {
                    connection.requestMethod = "POST"
                    connection.doOutput = true
                    connection.setRequestProperty("Origin", ORIGIN)
                    connection.setRequestProperty("Content-Type", "application/json")
                    connection.outputStream.use { it.write(body.toString().toByteArray()) }
                }
                val status = connection.responseCode
                if (status !in 200..299) throw ApiFailure(connection.responseCode, "crm_unavailable")
                // A 2xx response whose content type is not JSON raises IOException instead of
                // being parsed.
                if (!connection.contentType.orEmpty().startsWith("application/json")) throw IOException("unexpected_response")
                JSONObject(connection.inputStream.bufferedReader().use { it.readText() })
            } finally {
                connection.disconnect()
            }
        }
    }

    class JobContact private constructor(
        val account: String,
        val number: String,
        val name: String,
        val job: String
    ) {
        companion object {
            suspend fun resolve(job: String): JobContact? {
                // The job id is checked before it is encoded into the path: non-blank, at most 200
                // characters, with no control characters or slashes.
                require(job.isNotBlank() && job.length <= 200 && job.none { it.isISOControl() || it == '/' })
                val me = me()
                val role = me.getString("role")
                if (role !in setOf("owner", "technician")) return null
                val jobData = call("jobs/" + Uri.encode(job))
                val username = me.getString("username")
                // Technicians may only reach customers of their own open jobs.
                if (role == "technician" && jobData.optString("technician_id") != username) return null
                // Status is lowercased, so "Completed" also blocks a technician.
                if (role == "technician" && jobData.optString("status").lowercase() in setOf("completed", "complete", "canceled", "cancelled")) return null
                val customerResponse = call("customers/" + Uri.encode(jobData.getString("customer_id")))
                val customer = customerResponse.getJSONObject("customer")
                if (role == "technician" && !customerResponse.optBoolean("owned")) return null
                // The number is taken from phone_e164 unless that is blank or the literal "null",
                // then from the first phones_e164 entry, then from phone.
                val rawNumber = customer.optString("phone_e164").takeUnless { it.isBlank() || it == "null" }
                    ?: customer.optJSONArray("phones_e164")?.optString(0)?.takeUnless { it.isBlank() }
                    ?: customer.optString("phone")
                val number = rawNumber.replace(Regex("[ ().-]"), "")
                // The number must be an optional plus followed by 7–15 digits that do not start
                // with 0; "+1 (555) 010-2000" becomes "+15550102000", which has 11 digits and
                // passes.
                if (!number.matches(Regex("[+]?[1-9][0-9]{6,14}"))) return null
                // A blank name falls back to first and last name joined with a space, and then to
                // "Customer".
                val name = customer.optString("name").ifBlank {
                    listOf(customer.optString("first_name"), customer.optString("last_name"))
                        .filter { it.isNotBlank() }
                        .joinToString(" ")
                        .ifBlank { "Customer" }
                }
                return JobContact(username, number, name, job)
            }
        }
    }
}
