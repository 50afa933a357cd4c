/*
 * Describes one published update and builds it from a JSON manifest, throwing
 * IllegalArgumentException when the version, checksum or notes fail validation.
 */
package com.briveno.crm

import java.net.URI
import org.json.JSONObject

data class UpdateRelease(
    val versionCode: Long,
    val url: URI,
    val sha256: String,
    val releaseNotes: String,
) {
    fun isNewerThan(installedVersion: Long): Boolean = versionCode > installedVersion

    companion object {
        fun parse(json: String): UpdateRelease {
            val value = JSONObject(json)
            val version = value.get("versionCode")
            // Only integer JSON numbers pass, so a versionCode of 3.0 or "3" is rejected rather
            // than coerced.
            require(version is Int || version is Long) { "Invalid update version." }
            val code = (version as Number).toLong()
            require(code > 0) { "Invalid update version." }
            val sha256 = value.getString("sha256")
            // Exactly 64 hex digits, the length of a SHA-256 digest, and the value is stored
            // lowercased.
            require(Regex("[0-9a-fA-F]{64}").matches(sha256)) { "Invalid APK checksum." }
            val notes = value.getString("releaseNotes")
            require(notes.isNotBlank()) { "Missing release notes." }
            return UpdateRelease(code, httpsUri(value.getString("url")), sha256.lowercase(), notes)
        }
    }
}
