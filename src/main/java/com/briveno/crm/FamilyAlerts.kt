package com.briveno.crm

import android.content.Context
import android.net.Uri
import kotlinx.coroutines.sync.Mutex

/** Family chat alerts of a family or owner account. */
object FamilyAlerts {
    const val CHANNEL = "family-chat"
    private const val NOTIFICATION_ID = 8380
    private val gate = Mutex()

    /**
     * One pass over the family alerts after the saved cursor; in the background it long-polls
     * (wait=1). Messages of threads the user has open in FieldActivity stay silent. The first pass of
     * an account only stores the cursor.
     */
    suspend fun refresh(c: Context, background: Boolean = false) {
        if (!gate.tryLock()) return
        try {
            val account = MessageAlerts.account(c) ?: return
            val prefs = MessageAlerts.prefs(c)
            if (prefs.getString("role", null) !in setOf("family", "owner")) return
            val cursor = prefs.getString("family-cursor:$account", null)
            val response = FieldSession.call(
                "family/alerts?after=" + Uri.encode(cursor.orEmpty()) + if (background) "&wait=1" else ""
            )
            val items = response.optJSONArray("items")
            if (cursor != null && items != null && items.length() > 0 && MessageAlerts.account(c) == account) {
                val visible = FieldActivity.visibleThreads(account)
                for (index in 0 until items.length()) {
                    val item = items.getJSONObject(index)
                    val peer = item.getString("peer")
                    if (peer in visible) continue
                    MessageAlerts.post(
                        c, CHANNEL, NOTIFICATION_ID, item, item.optString("name").ifBlank { peer },
                        MessageAlerts.open(c, "com.briveno.FAMILY_CHAT", peer.hashCode(), peer)
                    )
                }
            }
            prefs.edit().putString("family-cursor:$account", response.getString("cursor")).apply()
        } finally {
            gate.unlock()
        }
    }
}
