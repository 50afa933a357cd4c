/*
 * Keeps a JSON document of the last known remote rows by id and an ordered queue of pending edits
 * to them. append queues the changed fields with their old and new values, and visible lays every
 * queued edit over a copy of the stored row. accepted folds a confirmed edit into its row and
 * removes it. compare judges a queued edit against a fresh remote row, and prune drops rows that
 * are neither seen nor queued.
 */
package com.briveno.crm

import java.time.LocalDateTime
import java.time.ZoneId

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

internal class WeekState(val root: JSONObject = JSONObject()) {
    /**
     * Missing containers are created and attached to root, so changes to them write through to
     * root.
     */
    val rows: JSONObject = root.optJSONObject("rows") ?: JSONObject().also { root.put("rows", it) }
    val queue: JSONArray = root.optJSONArray("queue") ?: JSONArray().also { root.put("queue", it) }

    fun visible(id: String): JSONObject? {
        // Works on a copy so the stored row is untouched; later queued edits overwrite earlier
        // ones field by field.
        val remote = rows.optJSONObject(id)?.copyJson() ?: return null
        queue.objects()
            .filter { it.text("job") == id }
            .forEach { op -> op.optJSONObject("after")?.let { after -> after.keys().forEach { remote.put(it, after.get(it)) } } }
        val start = remote.text("starts_at")
        val storedStart = rows.optJSONObject(id)?.text("starts_at")
        // Calendar fields are derived only when queued edits changed starts_at, reading it as
        // local time in America/Los_Angeles; an unparseable value is ignored.
        if (start != storedStart) runCatching {
            val date = LocalDateTime.parse(start).atZone(ZoneId.of("America/Los_Angeles"))
            remote.put("calendar_start", date.toOffsetDateTime().toString())
                .put("calendar_day", date.toLocalDate().toString())
        }
        return remote
    }

    fun append(id: String, kind: String, before: JSONObject, after: JSONObject, token: String) {
        fun same(a: JSONObject, b: JSONObject) =
            a.length() == b.length() && a.keys().asSequence().all { b.has(it) && a.text(it) == b.text(it) }

        val clean = JSONObject()
        val remote = JSONObject()
        // Only keys of after are compared, as text, so a field absent from before counts as "" and
        // both sides are stored as strings.
        after.keys().forEach { field ->
            if (before.text(field) != after.text(field)) {
                clean.put(field, after.text(field))
                remote.put(field, before.text(field))
            }
        }
        if (kind != "photo") {
            // An edit identical to the last queued one of the same kind for this job is skipped;
            // photo edits are always queued, even with no changed fields.
            val last = queue.objects().lastOrNull { it.text("job") == id && it.text("kind") == kind }
            if (last != null &&
                same(last.getJSONObject("before"), remote) &&
                same(last.getJSONObject("after"), clean)
            ) return
        }
        if (clean.length() > 0 || kind == "photo")
            queue.put(JSONObject().put("id", token).put("job", id).put("kind", kind).put("before", remote).put("after", clean))
    }

    fun operation(token: String) = queue.objects().firstOrNull { it.text("id") == token }

    @Throws(JSONException::class)
    fun remove(token: String) {
        for (index in 0 until queue.length())
            if (queue.getJSONObject(index).text("id") == token) {
                queue.remove(index)
                return
            }
    }

    fun accepted(token: String) {
        val op = operation(token) ?: return
        val remote = rows.optJSONObject(op.text("job"))
        val after = op.getJSONObject("after")
        // A missing stored row is skipped, but the edit is still removed and lastSent is set.
        for (field in after.keys()) remote?.put(field, after.get(field))
        remove(token)
        root.put("lastSent", System.currentTimeMillis())
    }

    fun prune(seen: Set<String>) {
        val queued = queue.objects().map { it.text("job") }.toSet()
        rows.keys().asSequence()
            .filter { it !in seen && it !in queued }
            .toList()
            .forEach { rows.remove(it) }
    }

    companion object {
        // "done" if the remote already holds the change, "send" if every field still matches before or after
        @Throws(JSONException::class)
        fun compare(op: JSONObject, remote: JSONObject): String {
            val after = op.getJSONObject("after")
            val before = op.getJSONObject("before")
            val sent = after.keys().asSequence().toList()
            // With before status open and after closed, a remote value of open gives send, closed
            // gives done and anything else gives conflict; an empty after counts as done.
            if (sent.all { remote.text(it) == after.text(it) }) return "done"
            if (sent.all { remote.text(it) == before.text(it) || remote.text(it) == after.text(it) }) return "send"
            return "conflict"
        }
    }
}

/**
 * Missing keys and JSON null both read as "".
 */
internal fun JSONObject.text(key: String) = if (isNull(key)) "" else optString(key)

internal fun JSONObject.copyJson() = JSONObject(toString())

internal fun JSONArray.objects() = (0 until length()).map { getJSONObject(it) }
