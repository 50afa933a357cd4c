/*
 * Keeps the signed-in worker's name and role in private shared preferences and checks that session
 * before using that worker's offline vault. The state, attachPhoto and cleanPhotos helpers run on
 * the IO dispatcher under one mutex, reload the "week" document, confirm the caller is still the
 * active user, then work on a WeekState. Photos are stored as Base64 JSON under "pic-" plus a
 * UUID, next to the week document, and are linked by queue entries of kind "photo" that carry that
 * UUID.
 */
package com.briveno.crm

import android.content.Context
import android.content.SharedPreferences
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.util.Base64
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import org.json.JSONObject
import java.util.UUID

/** Дисциплина доступа к локальной смене и очереди. */
internal object WeekStore {
    /**
     * A stored role outside this set makes active return null, and bind clears the session instead
     * of saving it.
     */
    internal val roles = setOf("owner", "dispatcher", "technician")
    private val mutex = Mutex()

    private fun prefs(c: Context): SharedPreferences = c.getSharedPreferences("weekly-session", Context.MODE_PRIVATE)

    @Synchronized
    fun active(c: Context): WeekUser? {
        val p = prefs(c)
        val role = p.getString("role", "")
        val name = p.getString("name", null)
        // A missing name or a role outside the set yields no active user.
        return if (name == null || role !in roles) null else WeekUser(name, role!!)
    }

    @Synchronized
    fun bind(c: Context, u: WeekUser) {
        if (u.role !in roles) return lock(c)
        // Writes only when the stored pair differs from u, and commit writes synchronously before
        // bind returns.
        if (active(c) != u) prefs(c).edit().putString("name", u.name).putString("role", u.role).commit()
    }

    /** Удаляет только активные данные. Записанное останется в отдельном сейфе своего сотрудника на этом устройстве. */
    @Synchronized
    fun lock(c: Context) {
        prefs(c).edit().clear().commit()
    }

    fun online(c: Context): Boolean {
        val m = c.getSystemService(ConnectivityManager::class.java)
        val n = m.activeNetwork
        // Counts as online only when the active network is validated; no network or no
        // capabilities gives false.
        return n != null && m.getNetworkCapabilities(n)?.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED) == true
    }

    /**
     * The user's scope is part of the cache name, so each worker reads and writes a separate
     * vault.
     */
    private fun vault(c: Context, user: WeekUser) = OfflineCache(c, "weekly-v1|${user.scope}", true)

    suspend fun <T> state(c: Context, u: WeekUser, write: Boolean = false, fn: (WeekState) -> T): T = withContext(Dispatchers.IO) { mutex.withLock {
        // Смена могла измениться вне корутины; обе блокировки не дают другому сотруднику прочитать сейф.
        check(active(c) == u)
        val v = vault(c, u)
        val s = WeekState(v.load("week") ?: JSONObject())
        // When write is true, the whole root is saved after fn returns; if fn throws, nothing is
        // saved.
        fn(s).also { if (write) v.save("week", s.root) }
    } }

    suspend fun attachPhoto(c: Context, u: WeekUser, job: String, value: ByteArray) {
        withContext(Dispatchers.IO) {
            mutex.withLock {
                check(active(c) == u)
                val v = vault(c, u)
                val s = WeekState(v.load("week") ?: JSONObject())
                // The job must already be a row; otherwise this throws before any picture is
                // stored.
                check(s.rows.has(job))
                val id = UUID.randomUUID().toString()
                val key = "pic-$id"
                // Фото записывается под случайным ключом и становится видимым только вместе с append в очереди.
                v.save(key, JSONObject().put("jpeg", Base64.encodeToString(value, Base64.NO_WRAP)))
                try {
                    s.append(job, "photo", JSONObject(), JSONObject(), id)
                    v.save("week", s.root)
                } catch (error: Exception) {
                    // Removing the picture when append or save fails keeps no unlinked photo in
                    // the vault.
                    v.remove(key)
                    throw error
                }
            }
        }
    }

    suspend fun cleanPhotos(c: Context, u: WeekUser) = withContext(Dispatchers.IO) {
        mutex.withLock {
            check(active(c) == u)
            val v = vault(c, u)
            val s = WeekState(v.load("week") ?: JSONObject())
            // Collects the keys of photos still referenced by queued photo entries; the vault
            // receives this set as the photos to keep.
            val used = s.queue.objects().filter { it.text("kind") == "photo" }.map { "pic-${it.text("id")}" }.toSet()
            v.removeUnusedPhotos(used)
        }
    }

    suspend fun photo(c: Context, u: WeekUser, id: String): ByteArray {
        check(active(c) == u)
        val v = vault(c, u)
        // UUID.fromString throws on an id that is not UUID-shaped, and requireNotNull throws when
        // no picture is stored under the key.
        val key = "pic-${UUID.fromString(id)}"
        return Base64.decode(requireNotNull(v.load(key)).getString("jpeg"), Base64.DEFAULT)
    }

    suspend fun removePhoto(c: Context, u: WeekUser, id: String) {
        vault(c, u).remove("pic-${UUID.fromString(id)}")
    }
}
