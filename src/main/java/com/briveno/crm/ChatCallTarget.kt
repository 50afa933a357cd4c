/*
 * Describes a call request and parses it from a briveno-field link. A phone host yields an
 * external, audio-only target for a validated number. A family host yields an internal target
 * named by its single path segment, with video set by the call parameter. Any other link shape
 * gives null.
 */
package com.briveno.crm

import android.net.Uri

data class ChatCallTarget(
    val peer: String,
    val external: Boolean,
    val video: Boolean
) {
    /**
     * External chats are keyed with an sms prefix; for example, peer "+15551234567" gives
     * "sms:+15551234567".
     */
    val conversation get() = if (external) "sms:$peer" else peer
    /**
     * External calls need role owner, while internal calls accept owner or family.
     */
    fun allowed(role: String) =
        if (external) role == "owner" else role == "owner" || role == "family"

    companion object {
        fun from(uri: Uri): ChatCallTarget? {
            // Links carrying user info or an explicit port are rejected.
            if (
                uri.scheme != "briveno-field" || uri.userInfo != null ||
                uri.port != -1
            ) return null
            val media = uri.getQueryParameter("call") ?: return null
            val video = when (media) {
                "audio" -> false
                "video" -> true
                else -> return null
            }
            return when (uri.host) {
                "phone" -> {
                    val number = uri.getQueryParameter("number") ?: return null
                    // Phone links asking for video are refused; the number must be "+" and then 7
                    // to 15 digits not starting with 0.
                    if (
                        video ||
                        !number.matches(Regex("[+][1-9][0-9]{6,14}"))
                    ) null else ChatCallTarget(number, true, false)
                }
                "family" -> {
                    // Exactly one path segment is required; it must be non-blank, at most 80
                    // characters, with no slash or control characters.
                    val owner = uri.pathSegments.singleOrNull() ?: return null
                    if (
                        owner.isBlank() || owner.length > 80 ||
                        owner.contains('/') ||
                        owner.any(Character::isISOControl)
                    ) null else ChatCallTarget(owner, false, video)
                }
                else -> null
            }
        }
    }
}
