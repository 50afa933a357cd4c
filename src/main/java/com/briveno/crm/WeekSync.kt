/*
 * Keeps a per-user local copy of calendar jobs for today ±7 days and pushes queued local
 * operations back to the server. run holds a mutex, checks that the server's user still matches
 * the active local user, and always flushes the queue before deciding whether a new snapshot is
 * needed. snapshot pages through each week's calendar, carries detail fields over from cached
 * rows, stores the set and then fetches details job by job. flush sends each queued operation
 * through transfer, and one failed operation blocks the later ones for that job. All stored data
 * is read and written inside WeekStore.state blocks.
 */
package com.briveno.crm

import android.app.job.JobInfo
import android.app.job.JobScheduler
import android.content.ComponentName
import android.content.Context
import android.net.Uri
import java.io.IOException
import java.time.DayOfWeek
import java.time.LocalDate
import java.time.OffsetDateTime
import java.time.ZoneId
import java.time.temporal.TemporalAdjusters
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.json.JSONObject

object WeekSync {
    /**
     * Serializes run, so flush and snapshot from two triggers never interleave on the same store.
     */
    private val runner = Mutex()
    /**
     * These values come from the job's ?view=work response rather than the main job record.
     */
    private val workFields = listOf("work_performed", "appliance_serial")
    private val baseFields = listOf(
        "id", "revision", "title", "starts_at", "ends_at", "calendar_start", "calendar_end", "calendar_day",
        "status", "description", "appliance_type", "appliance_brand", "appliance_model", "customer_id", "address_id",
    )

    // 7281 is the periodic sync job, 7282 a one-off immediate run.
    fun schedule(c: Context, now: Boolean = true) {
        val j = c.getSystemService(JobScheduler::class.java)
        // 900000 ms is 15 minutes; a job already pending is not rescheduled, so repeated calls
        // keep the existing one.
        if (j.getPendingJob(7281) == null) j.schedule(scheduleJob(c, 7281).setPeriodic(900000).build())
        if (now && j.getPendingJob(7282) == null) j.schedule(scheduleJob(c, 7282).setMinimumLatency(0).build())
    }
    /**
     * Both jobs need some network and are persisted across reboots.
     */
    private fun scheduleJob(c: Context, id: Int) =
        JobInfo.Builder(id, ComponentName(c, WeekSyncService::class.java))
            .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY).setPersisted(true)

    // Mondays of every week overlapping today -7 .. today +7 days.
    fun weeks(today: LocalDate) = generateSequence(
        today.minusDays(7).with(TemporalAdjusters.previousOrSame(DayOfWeek.MONDAY))
    ) { it.plusWeeks(1) }.takeWhile { it <= today.plusDays(7) }.toList()

    /**
     * Returns without doing anything when no user is active; a 401 or a missing cookie locks the
     * store, then the failure is rethrown to the caller.
     */
    suspend fun run(c: Context, force: Boolean = false): Unit = runner.withLock {
        val u = WeekStore.active(c) ?: return
        // A missing session is treated like a server 401.
        val cookie = WeekApi.cookie(); if (cookie.isBlank()) throw ApiFailure(401, "session_required")
        val api = WeekApi(cookie)
        try {
        val me = api.call("me")
        val current = WeekUser(me.text("username"), me.text("role"))
        // Locks only if the same local user is still active, so a user who switched in meanwhile
        // is not locked out.
        if (u != current) { if (WeekStore.active(c) == u) WeekStore.lock(c); return }
        WeekStore.cleanPhotos(c, u); flush(c, u, api)
        // Fresh means updated within the last 10 minutes (600000 ms); a negative age from a clock
        // moved back counts as stale.
        val fresh = WeekStore.state(c, u) { System.currentTimeMillis() - it.root.optLong("updated") } in 0..600000
        if (!force && fresh) return
        snapshot(c, u, api)
        } catch (e: ApiFailure) { if (e.status == 401 && WeekStore.active(c) == u && WeekApi.cookie() == cookie) WeekStore.lock(c); throw e }
    }

    /**
     * Absent and JSON-null keys are both skipped, so the result holds only real values.
     */
    private fun select(o: JSONObject, keys: List<String>) = JSONObject().apply { keys.forEach { k -> if (!o.isNull(k)) put(k, o[k]) } }
    /**
     * Encoding the id keeps a slash or query character in it from changing the request path.
     */
    fun path(id: String) = "jobs/${Uri.encode(id)}"
    // First non-blank value of each address part, joined.
    private fun address(o: JSONObject?) = if (o == null) "" else listOf(
        listOf("street", "address", "address1", "line1"), listOf("street2", "address2", "line2", "unit"),
        listOf("city"), listOf("state"), listOf("zip", "postal_code")
    ).mapNotNull { keys -> keys.map { o.text(it) }.firstOrNull { it.isNotBlank() } }.distinct().joinToString(", ")

    private suspend fun snapshot(c: Context, u: WeekUser, api: WeekApi) {
        // Day boundaries follow America/Los_Angeles, whatever the device zone.
        val today = LocalDate.now(ZoneId.of("America/Los_Angeles"))
        val cached = WeekStore.state(c, u) { it.rows.copyJson() }
        val items = LinkedHashMap<String, JSONObject>()
        for (week in weeks(today)) {
            var after = ""
            do {
                // Pages of 100 rows; the first request sends no cursor.
                val page = api.call("calendar?week=$week&limit=100${if (after.isEmpty()) "" else "&after=${Uri.encode(after)}"}")
                for (row in page.getJSONArray("items").objects()) {
                    // One nanosecond is subtracted so an end at exactly midnight counts for the
                    // day before; an unparsable end falls back to the start day.
                    val calendarStart = row.text("calendar_day"); val lastDay = runCatching { OffsetDateTime.parse(row.text("calendar_end")).minusNanos(1).atZoneSameInstant(ZoneId.of("America/Los_Angeles")).toLocalDate().toString() }.getOrDefault(calendarStart)
                    // ISO dates compare correctly as strings, so rows wholly outside the window
                    // are dropped.
                    if (calendarStart > today.plusDays(7).toString() || lastDay < today.minusDays(7).toString()) continue
                    val id = row.getString("id"); val r = select(row, baseFields)
                    // Cached detail fields are kept so a calendar refresh does not erase them;
                    // detailsRev then decides at the detail step whether they are refetched.
                    cached.optJSONObject(id)?.let { old -> listOf("customer", "address", "ownerPhone", "work_performed", "appliance_serial", "detailsAt", "detailsRev").forEach { k -> if (!old.isNull(k)) r.put(k, old[k]) } }
                    // Keyed by id, so a job listed in two weeks is stored once, the later copy
                    // replacing the earlier.
                    items[id] = r
                }
                // A repeated cursor would loop forever.
                val next = page.text("next"); if (next.isNotEmpty() && next == after) error("Check failed.")
                // An empty cursor ends this week's paging.
                after = next
            } while (after.isNotEmpty())
        }
        // prune receives the set of fetched ids, and the window bounds are saved with the rows.
        WeekStore.state(c, u, true) { st -> st.prune(items.keys); items.forEach { (id, r) -> st.rows.put(id, r) }; st.root.put("from", today.minusDays(7).toString()).put("to", today.plusDays(7).toString()) }
        // Today's jobs get their details first.
        val work = items.entries.sortedBy { it.value.text("calendar_day") != today.toString() }
        for ((id, row) in work) {
            // Details younger than 12 hours for the same revision are kept.
            if (row.optInt("detailsRev", -1) == row.optInt("revision") && System.currentTimeMillis() - row.optLong("detailsAt") in 0..43200000) continue
            try {
                val j = api.call(path(id)); val wd = api.call("${path(id)}?view=work")
                // A forbidden or missing customer leaves the name empty instead of dropping the
                // job.
                val customerId = j.text("customer_id"); val cust = if (customerId.isBlank()) null else try { api.call("customers/${Uri.encode(customerId)}").optJSONObject("customer") } catch (e: ApiFailure) { if (e.status == 403 || e.status == 404) null else throw e }
                // Uses name, else first and last name joined; a first name alone gives just that
                // name.
                val name = cust?.text("name")?.takeIf { it.isNotBlank() } ?: listOf("first_name", "last_name").map { cust?.text(it).orEmpty() }.filter { it.isNotBlank() }.joinToString(" ")
                val updated = select(j, baseFields); workFields.forEach { updated.put(it, wd.text(it)) }
                updated.put("customer", name).put("address", address(j.optJSONObject("address"))).put("detailsAt", System.currentTimeMillis()).put("detailsRev", j.optInt("revision"))
                // Owners get phone_e164, else the first of phones_e164, else phone.
                if (u.role == "owner" && cust != null) (cust.text("phone_e164").ifBlank { cust.optJSONArray("phones_e164")?.optString(0).orEmpty() }.ifBlank { cust.text("phone") }).takeIf { it.isNotBlank() }?.let { updated.put("ownerPhone", it) }
                // Each job is saved as soon as it is fetched, so progress survives a later
                // failure.
                WeekStore.state(c, u, true) { it.rows.put(id, updated) }
            } catch (e: ApiFailure) {
                // Any other failure aborts the snapshot before updated is set, so the next run is
                // not treated as fresh.
                if (e.status == 403 || e.status == 404) WeekStore.state(c, u, true) { it.rows.remove(id) } else throw e
            }
        }
        WeekStore.state(c, u, true) { it.root.put("updated", System.currentTimeMillis()) }
    }

    // Returns the remote values on conflict, null otherwise.
    internal suspend fun transfer(op: JSONObject, read: suspend () -> JSONObject, write: suspend (JSONObject) -> Unit, upload: suspend (Int) -> Unit): JSONObject? {
        // Photo operations upload against the current remote revision without a comparison.
        val row = read(); val rev = row.getInt("revision"); val kind = op.getString("kind")
        if (kind == "photo") { upload(rev); return null }
        val after = op.getJSONObject("after")
        when (WeekState.compare(op, row)) {
            "done" -> return null
            "conflict" -> return select(row, after.keys().asSequence().toList())
        }
        // Sends the remote revision just read, so the server can reject a write if the job changed
        // in between.
        val body = after.copyJson().put("revision", rev)
        // Edits always carry title and starts_at, filled from the remote row when the operation
        // left them out.
        if (kind == "edit") listOf("title", "starts_at").forEach { k -> if (!body.has(k)) body.put(k, row.text(k)) }
        write(body); return null
    }
    private suspend fun flush(c: Context, u: WeekUser, api: WeekApi) {
        // Works on copies, so the stored queue can change while the loop runs.
        val ops = WeekStore.state(c, u) { st -> st.queue.objects().map { it.copyJson() } }; val conflicts = mutableSetOf<String>()
        for (op in ops) {
            val job = op.getString("job"); val opId = op.getString("id")
            // Later operations of a job wait until an earlier failed one is resolved.
            if (job in conflicts) continue
            // An operation that already holds an error blocks its job; work operations target the
            // work view.
            if (op.has("error")) { conflicts.add(job); continue }; val kind = op.getString("kind"); val base = path(job) + if (kind == "work") "?view=work" else ""
            try {
                // Stops flushing if another user became active during the loop.
                if (WeekStore.active(c) != u) return
                val remote = transfer(op, { api.call(base) }, { api.call(base, it) }) { rev ->
                    WeekStore.state(c, u) { st -> st.operation(opId) } ?: return@transfer
                    api.call("${path(job)}/photos", jpeg = WeekStore.photo(c, u, opId), rev = rev)
                }
                // On success, clearing detailsRev and updated makes the next run refetch this
                // job's details.
                if (remote != null) { WeekStore.state(c, u, true) { st -> st.operation(opId)?.put("error", "conflict")?.put("remote", remote) }; conflicts.add(job) }
                else { WeekStore.state(c, u, true) { st -> st.accepted(opId); st.rows.optJSONObject(job)?.remove("detailsRev"); st.root.remove("updated") }; if (kind == "photo") WeekStore.removePhoto(c, u, opId) }
            } catch (e: ApiFailure) {
                // Auth, server, timeout and rate-limit errors leave the operation queued for a
                // later retry.
                if (e.status == 401 || e.status >= 500 || e.status in setOf(408, 429)) throw e
                if (e.status == 409 && e.message == "revision_conflict") throw IOException("Concurrent edit", e)
                // Other client errors are stored on the operation; a 404 also drops the job's row.
                WeekStore.state(c, u, true) { st -> st.operation(opId)?.put("error", if (e.status == 404) "unavailable" else e.message.orEmpty().ifBlank { "HTTP ${e.status}" }); if (e.status == 404) st.rows.remove(job) }
                conflicts.add(job)
            }
        }
    }
}
