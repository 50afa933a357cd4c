/*
 * Validates a JSON SIP account description and turns it into an immutable profile, which can hash
 * its settings into a fingerprint and pack them into an Intent for SipService; parse is the only
 * way to build one.
 */
package com.briveno.sip

import android.content.Context
import android.content.Intent
import java.security.MessageDigest
import org.json.JSONObject

class MobileProfile private constructor(
    private val host: String,
    private val port: Int,
    private val extension: String,
    private val transport: String,
    private val password: String,
) {
    /**
     * Lowercase hex SHA-256 of all five settings joined by NUL, so ("ab","c") and ("a","bc") hash
     * differently.
     */
    val fingerprint = MessageDigest.getInstance("SHA-256")
        .digest(listOf(host, "$port", extension, transport, password)
            .joinToString("\u0000").toByteArray())
        .joinToString("") { "%02x".format(it) }

    /**
     * The name goes out as "technician", with an empty customer directory.
     */
    fun intent(context: Context, name: String) = Intent(context, SipService::class.java)
        .putExtra("host", host).putExtra("port", port).putExtra("extension", extension)
        .putExtra("transport", transport).putExtra("password", password)
        .putExtra("technician", name).putExtra("directory", "{\"customers\":[]}")

    companion object {
        fun parse(data: JSONObject): MobileProfile {
            val host = data.getString("host")
            // Missing keys make getString or getInt throw before any check runs.
            val port = data.getInt("port")
            val extension = data.getString("extension")
            val transport = data.getString("transport")
            val password = data.getString("password")
            // require throws IllegalArgumentException. For example, extension "4123" with no role
            // defaults to technician and passes, while "2500" needs an explicit dispatcher or
            // technician role.
            require(Regex("[A-Za-z0-9](?:[A-Za-z0-9.-]{0,251}[A-Za-z0-9])?").matches(host) &&
                port in 1..65_535 &&
                (Regex("2[5-9][0-9]{2}").matches(extension) && setOf("dispatcher", "technician").contains(data.optString("role")) ||
                    Regex("4[0-9]{3}").matches(extension) && setOf("technician", "owner").contains(data.optString("role", "technician")) ||
                    extension == "2001" && data.optString("role") == "owner" ||
                    Regex("[0-9]{4}").matches(extension) && data.optString("role") == "family") &&
                data.getString("username") == extension &&
                transport in setOf("Udp", "Tcp", "Tls") &&
                password.isNotBlank())
            return MobileProfile(host, port, extension, transport, password)
        }
    }
}
