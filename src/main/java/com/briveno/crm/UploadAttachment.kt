/*
 * Uploads the user's stored photo as a JPEG attachment under the record's sync path.
 */
package com.briveno.crm

import android.content.Context

suspend fun uploadAttachment(
    api: WeekApi,
    id: String?,
    context: Context,
    user: WeekUser,
    token: String?,
    size: Int
) {
    // id and token must be non-null, or !! throws.
    val path = WeekSync.path(id!!) + "/attachments"
    val bytes = WeekStore.photo(context, user, token!!)
    api.call(path, jpeg = bytes, rev = size)
}
