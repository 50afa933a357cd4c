/*
 * Sends the conflict JSON to the route through WeekApi.call and ignores any result.
 */
package com.briveno.crm

import org.json.JSONObject

suspend fun sendConflict(api: WeekApi, route: String, conflict: JSONObject) {
    api.call(route, conflict)
}
