/*
 * Holds a user's name and role, and scope encodes both as a JSON string.
 */
package com.briveno.crm

import org.json.JSONObject

data class WeekUser(val name: String, val role: String) {
    val scope: String
        get() = JSONObject().put("name", name).put("role", role).toString()
}
