/*
 * Queues customer drafts as a JSON "items" list, where each entry holds a random "key", its
 * "fields" and, once rejected, an "error". Each public call works on the whole list under one
 * shared Mutex, reading it through load and saving changes through persist, so calls never
 * interleave.
 */
package com.briveno.crm

import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.json.JSONArray
import org.json.JSONObject
import java.util.UUID

class CustomerOutbox(private val load: suspend () -> JSONObject?, private val persist: suspend (JSONObject) -> Unit) {

  constructor(vault: OfflineCache) : this({ vault.load("drafts") }, { bundle -> vault.save("drafts", bundle) })

  private suspend fun read(): MutableList<JSONObject> {
    // No stored bundle means an empty outbox.
    val bundle = load() ?: return mutableListOf()
    val array = bundle.getJSONArray("items")
    return MutableList(array.length()) { array.getJSONObject(it) }
  }

  private suspend fun write(items: List<JSONObject>) {
    persist(JSONObject().put("items", JSONArray(items)))
  }

  suspend fun pending(): List<JSONObject> = lock.withLock { read() }

  suspend fun save(fields: JSONObject, replace: String? = null) = lock.withLock {
    val items = read()
    // Replacing only succeeds for an existing entry that was rejected earlier.
    if (replace != null) {
      // A missing or unrejected key makes check throw before anything is written.
      check(items.removeAll { it.getString("key") == replace && it.has("error") })
    }
    // The size is counted after any replacement, so save never leaves more than 250 entries.
    require(items.size < 250)
    items += JSONObject().put("key", UUID.randomUUID().toString()).put("fields", fields)
    write(items)
  }

  suspend fun sync(send: suspend (JSONObject, String) -> JSONObject) = lock.withLock {
    val items = read()
    // Loops over a copy so sent entries can be removed from items mid-loop.
    items.toList().forEach { item ->
      if (item.has("error")) { return@forEach }
      try {
        send(item.getJSONObject("fields"), item.getString("key"))
        items -= item
      } catch (failure: ApiFailure) {
        // A 422 marks the entry as rejected instead of aborting the sync.
        if (failure.status != 422) { throw failure }
        item.put("error", failure.message ?: "invalid_customer")
      }
      // Written after each entry, so progress survives a later send throwing.
      write(items)
    }
  }

  companion object {
    /**
     * Companion-level, so every instance shares this one lock.
     */
    private val lock = Mutex()
  }
}
