package com.briveno.crm

/**
 * Which accounts carry the managed business phone in this app.
 */
object PhoneAssignment {
    /**
     * The roles that have a SIP profile.
     */
    private val roles = setOf("owner", "technician", "dispatcher", "family")

    /**
     * Only an account whose phone is assigned to the mobile app, in a role with a SIP profile.
     */
    fun eligible(role: String, assignment: String) = role in roles && assignment == "mobile"
}
