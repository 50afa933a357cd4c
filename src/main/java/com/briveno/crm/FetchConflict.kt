/*
 * Passes the route to WeekApi.call and returns the resulting JSONObject.
 */
package com.briveno.crm

import org.json.JSONObject

suspend fun fetchConflict(api: WeekApi, route: String): JSONObject = api.call(route)
