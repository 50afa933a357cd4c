package com.briveno.crm

// Default lazy-list lambda: no value for any item.
object ItemsDefaultKeyLambda : Function1<Any?, Any?> {
    /**
     * Returns null for every item.
     */
    override fun invoke(item: Any?): Any? {
        return null
    }
}
