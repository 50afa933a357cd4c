/*
 * Holds one immutable phone entry with its timestamp, kind and read flag.
 */
package com.briveno.crm

data class PhoneEntry(
    val title: String,
    val number: String,
    val job: String,
    val at: Long,
    val kind: String,
    val unread: Boolean,
)
