package com.briveno.crm

import org.json.JSONObject

// Maps a lazy-list index to the content type of the item at that index.
class ItemsContentTypeLambda(private val contentType: Function1<Any, Any?>, private val items: List<JSONObject>): Function1<Int, Any?>{
    /**
     * The index must lie within the list's bounds.
     */
    override fun invoke(index: Int): Any? {
        return contentType.invoke(items[index])
    }

}
