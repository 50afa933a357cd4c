/*
 * Holds a package's name, version number and set of signer strings.
 */
package com.briveno.crm

data class UpdateIdentity(
    val packageName: String,
    val version: Long,
    val signers: Set<String>,
)
