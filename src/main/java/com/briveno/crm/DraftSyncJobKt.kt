@file:JvmName("DraftSyncJobKt")

package com.briveno.crm

/**
 * Part of the outbox cache key, so changing it leaves existing drafts unsynced.
 */
const val CRM_ORIGIN = "https://crm.example"
