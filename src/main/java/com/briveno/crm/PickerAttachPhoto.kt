/*
 * Attaches a picked photo to a record by reading the URI's bytes on the IO dispatcher, then
 * passing them to the store.
 */
package com.briveno.crm

import android.net.Uri
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class PickerAttachPhoto(
    private val activity: WeekActivity,
    private val user: WeekUser,
    private val id: String,
    private val uri: Uri,
) {
    suspend fun attach() {
        // The content-resolver read runs here so it stays off the calling thread.
        val bytes = withContext(Dispatchers.IO) {
            activity.loadBytes(activity.contentResolver, uri)
        }
        WeekStore.attachPhoto(activity, user, id, bytes)
    }
}
