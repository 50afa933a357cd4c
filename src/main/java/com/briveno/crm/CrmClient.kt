/*
 * Wraps a JSON HTTP API rooted at the validated origin plus /api/v1, keeping one bearer token and
 * its expiry in memory. login sets the session, logout clears it, and sessionState and restore
 * export and reload it. get, post and the task, voice and customer calls go through request, which
 * runs on the IO dispatcher, caps the body it reads and turns non-2xx statuses into ApiFailure.
 * download saves files, and dialogTurn streams line-delimited JSON events to a callback. Both
 * attach the token in their own way.
 */
package com.briveno.crm

import java.io.BufferedReader
import java.io.File
import java.io.IOException
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URI
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

class CrmClient(origin: String) {
    /**
     * The trailing slash is trimmed first, so an origin ending in "/" has an empty path and
     * passes. Any path, user info, query or fragment fails the require with
     * IllegalArgumentException. Plain http is accepted only for localhost or 127.0.0.1.
     */
    private val base = URI(origin.trimEnd('/')).let {
        require(
            it.host != null && it.path.isEmpty() && it.rawUserInfo == null &&
                it.rawQuery == null && it.rawFragment == null &&
                (it.scheme == "https" || it.scheme == "http" &&
                    it.host in setOf("localhost", "127.0.0.1"))
        )
        it.toString()
    }
    /**
     * expiresAt is in epoch milliseconds; 0 together with a null token means no session.
     */
    private var token: String? = null; private var expiresAt = 0L
    fun active() = token != null && expiresAt > System.currentTimeMillis()
    /**
     * check throws IllegalStateException when no live session exists, so only an unexpired token
     * is exported.
     */
    fun sessionState() = check(active()).let { JSONObject().put("token", token).put("expires", expiresAt) }
    /**
     * getLong and getString throw when a field is missing. An expired state is still stored, but
     * the call then returns false.
     */
    fun restore(state: JSONObject): Boolean { expiresAt = state.getLong("expires"); token = state.getString("token"); return active() }
    /**
     * org.json drops a key put with null, so a missing code sends no otp field.
     */
    suspend fun login(user: String, password: String, code: String? = null): JSONObject {
        val response = post("auth/login", JSONObject()
            .put("username", user).put("password", password).put("otp", code).put("client", "android"))
        token = response.getString("access_token")
        // expires_in is in seconds. For example, 3600 gives now + 3,600,000 ms.
        expiresAt = System.currentTimeMillis() + response.getLong("expires_in") * 1000
        return response
    }

    /**
     * The local session is cleared even when the server call throws, and that exception still
     * reaches the caller.
     */
    suspend fun logout() {
        try { post("auth/logout", JSONObject()) }
        finally { token = null; expiresAt = 0 }
    }

    /**
     * A null body makes request leave the method as GET.
     */
    suspend fun get(path: String) = request(path, null, null, null)

    suspend fun post(path: String, value: JSONObject) =
        request(path, value.toString().toByteArray(), "application/json", null)

    /**
     * The key is sent as the Idempotency-Key header; the other calls send none.
     */
    suspend fun createCustomer(fields: JSONObject, key: String) =
        request("customers", fields.toString().toByteArray(), "application/json", key)

    /** A technician takes a marketplace job; the answer is the job's row, now marked as mine. */
    suspend fun acceptJob(id: String, role: String) = post("$role/market/jobs/$id/accept", JSONObject())

    /** Answers a voice approval with the trace id and hash it was proposed with. */
    suspend fun confirm(traceId: Long, approvalHash: String, confirm: Boolean) = post(
        "voice/approvals",
        JSONObject().put("trace_id", traceId).put("approval_hash", approvalHash).put("confirm", confirm),
    )

    // Development tasks, which the task views call jobs; each answer is the task as the server shows it.
    suspend fun job(id: String) = get("development/$id")

    /** All development tasks by id, in the server's order. */
    suspend fun tasks(): Map<String, JSONObject> =
        itemsOf(get("development").optJSONArray("items")).associateByTo(LinkedHashMap()) { it.getString("id") }

    /**
     * The nested task's state wins. If "task" exists but has no state, optString yields "" and the
     * top-level state is not consulted.
     */
    fun taskStage(job: JSONObject): String = job.optJSONObject("task")?.optString("state") ?: job.optString("state")

    /** Sends "approve" or "reject" for a task in review. */
    suspend fun actJob(id: String, action: String) = post("development/$id/decision", JSONObject().put("decision", action))

    suspend fun closeTask(id: String) = post("development/$id/close", JSONObject())

    /** Puts the job's task back into the queue; null when the job names no task. */
    suspend fun resetTaskToNew(job: JSONObject): JSONObject? =
        job.optJSONObject("task")?.optString("id")?.takeIf { it.isNotEmpty() }?.let { post("development/$it/reset", JSONObject()) }

    /**
     * The notice for a stage change between [before] and the updated job, or null when the stage
     * stayed the same.
     */
    fun push(before: String, updated: JSONObject, ru: Boolean): String? {
        val stage = taskStage(updated)
        // This compares against the same stage rule used by taskStage.
        if (stage == before) return null
        // For example, stage "done" on job id "42" gives "Task 42: done".
        return if (ru) "Задание ${updated.optString("id")}: $stage" else "Task ${updated.optString("id")}: $stage"
    }

    /**
     * Downloads the job's files into the temporary folder when the job's state differs from the one
     * in [previous] (task id to state), so files already fetched for that state are not fetched again.
     */
    suspend fun flushDownloads(job: JSONObject, previous: Map<String, String>): List<File> {
        // An id absent from previous looks up null, which never equals a string, so its files are
        // fetched.
        if (previous[job.optString("id")] == job.optString("state")) return emptyList()
        // Files are fetched one after another, and the first failure throws while earlier files
        // stay on disk. File(name).name keeps only the last path segment, so "a/b.pdf" is written
        // as b.pdf in the temp folder, replacing any file of that name.
        return itemsOf(job.optJSONArray("downloads")).map { item ->
            download(item.getString("path"), File(System.getProperty("java.io.tmpdir"), File(item.getString("name")).name))
        }
    }

    suspend fun speech(file: File, language: String): JSONObject {
        // Any language other than "ru" is sent as "en".
        val lang = if (language == "ru") "ru" else "en"
        val bytes = withContext(Dispatchers.IO) {
            // The limit is 1 byte to 4 × 1024 × 1024 bytes, so an empty file fails the require.
            require(file.length() in 1..4_194_304)
            file.readBytes()
        }
        return request(
            "voice/transcriptions?lang=$lang", bytes,
            "audio/mp4", null,
        )
    }

    suspend fun dialog(): String {
        // Blank and the literal text "null" both count as no dialog, and a new English dialog is
        // then created.
        val value = get("voice/dialogs").optString("id", "")
        return value.takeIf { it.isNotBlank() && it != "null" } ?: post(
            "voice/dialogs", JSONObject().put("language", "en")
        ).getString("id")
    }

    suspend fun dialogTurn(
        id: String,
        text: String?,
        wav: ByteArray?,
        language: String,
        mode: String,
        event: suspend (JSONObject) -> Unit,
    ) {
        // The id goes straight into the URL path, so it must be exactly 24 characters from this
        // set.
        require(Regex("[A-Za-z0-9_-]{24}").matches(id))
        require(language in setOf("ru", "en") && mode in setOf("crm", "development"))
        // Audio turns carry language and mode in the query, while text turns carry them in the
        // JSON body.
        val route = if (wav == null) "turn" else "audio?lang=$language&mode=$mode"
        val bytes = wav ?: JSONObject()
            .put("text", text).put("language", language).put("mode", mode).let {
                it.toString().toByteArray()
            }
        withContext(Dispatchers.IO) {
            // This is checked before connecting, so an expired session never sends a request.
            if (!active()) throw ApiFailure(401, "authentication_required")
            val connection = URI("$base/api/v1/voice/dialogs/$id/$route").toURL()
                .openConnection() as HttpURLConnection
            try {
                connection.apply {
                    instanceFollowRedirects = false; connectTimeout = 8_000; readTimeout = 30_000
                    requestMethod = "POST"; doOutput = true
                    setRequestProperty("Authorization", "Bearer $token")
                    setRequestProperty("Content-Type", if (wav == null) "application/json" else "audio/wav")
                    // A fixed length sends the body with a Content-Length instead of buffering it.
                    setFixedLengthStreamingMode(bytes.size)
                    outputStream.use { it.write(bytes) }
                }
                val status = connection.responseCode
                // The error body is not read here, unlike in request.
                if (status !in 200..299) throw ApiFailure(status, "voice_request_failed")
                // The response is a stream of JSON objects, one per line.
                var total = 0
                connection.inputStream.bufferedReader().use { reader ->
                    while (true) {
                        val line = reader.readLine() ?: break
                        total += line.length
                        // The cap counts line characters without line breaks, summed over the
                        // whole response. event runs as each line arrives, so events already
                        // delivered stand even when a later line fails. A blank or non-JSON line
                        // makes the JSONObject constructor throw.
                        if (total > 300_000) throw IOException("Voice response too large")
                        event(JSONObject(line))
                    }
                }
            } finally {
                connection.disconnect()
            }
        }
    }

    private suspend fun download(path: String, target: File) = withContext(Dispatchers.IO) {
        val connection = URI("$base/api/v1/$path").toURL().openConnection() as HttpURLConnection
        try {
            connection.instanceFollowRedirects = false
            connection.connectTimeout = 12_000; connection.readTimeout = 30_000
            // Without a live session the download is sent with no Authorization header.
            if (active()) connection.setRequestProperty("Authorization", "Bearer $token")
            val status = connection.responseCode
            if (status !in 200..299) throw ApiFailure(status, "download_failed")
            // The target is overwritten, and the method returns it.
            connection.inputStream.use { input -> target.outputStream().use { input.copyTo(it) } }
            target
        } finally {
            connection.disconnect()
        }
    }

    private suspend fun request(path: String, bytes: ByteArray?, type: String?, key: String?) = withContext(Dispatchers.IO) {
        val connection = URI("$base/api/v1/$path").toURL().openConnection() as HttpURLConnection
        try {
            connection.apply {
                instanceFollowRedirects = false
                connectTimeout = 12_000; readTimeout = 30_000
                setRequestProperty("Accept", "application/json")
                // The header is set only when a key is given.
                key?.let { setRequestProperty("Idempotency-Key", it) }
                if (active()) setRequestProperty("Authorization", "Bearer $token")
                // A body switches the method to POST; otherwise the connection's default GET is
                // used.
                if (bytes != null) { requestMethod = "POST"; doOutput = true
                    setRequestProperty("Content-Type", type)
                    setFixedLengthStreamingMode(bytes.size)
                    outputStream.use { it.write(bytes) }
                }
            }
            val status = connection.responseCode
            // errorStream can be null, for example when the error response has no body, and then
            // the text falls back to "{}".
            val text = (if (status in 200..299) connection.inputStream else connection.errorStream)
                ?.bufferedReader()?.use {
                    val chunk = CharArray(4096); val out = StringBuilder()
                    while (true) {
                        val n = it.read(chunk).takeIf { n -> n >= 0 } ?: break
                        // This is checked before appending, so at most 1,000,000 characters are
                        // kept before the read fails.
                        if (out.length + n > 1_000_000) throw IOException("Response too large")
                        out.appendRange(chunk, 0, n)
                    }
                    out.toString()
                } ?: "{}"
            // An unparsable body becomes an empty object, so a 2xx reply without JSON still
            // succeeds with {}.
            val body = try { JSONObject(text) } catch (e: Exception) { JSONObject() }
            // The message comes from the body's "error" field, or "Request failed" when that field
            // is absent.
            if (status !in 200..299) throw ApiFailure(status, body.optString("error", "Request failed"))
            body
        } finally {
            connection.disconnect()
        }
    }
}
