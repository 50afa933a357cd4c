package com.briveno.crm

import org.json.JSONObject

// Maps a lazy-list index to the key of the item at that index.
class ItemsKeyLambda(private val key: Function1<Any, Any>, private val items: List<JSONObject>): Function1<Int, Any?>{
    /**
     * The index must lie within the list's bounds.
     */
    override fun invoke(index: Int): Any {
        return key.invoke(items[index])
    }
}
