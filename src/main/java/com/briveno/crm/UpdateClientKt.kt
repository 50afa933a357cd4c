package com.briveno.crm

import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.net.URI
import java.net.URL
import java.security.MessageDigest

fun httpsUri(value: String): URI {
    val uri = URI(value)
    require(uri.scheme == "https" && uri.host != null && uri.userInfo == null && uri.fragment == null) { "Update URLs must use HTTPS." }
    return uri
}

/**
 * URL.port is -1 when none is given; defaultPort then gives 443 for https, so explicit and implied
 * 443 compare equal.
 */
internal fun URL.effectiveHttpsPort(): Int = if (port == -1) defaultPort else port

fun validateUpdateIdentity(installed: UpdateIdentity, candidate: UpdateIdentity, release: UpdateRelease) {
    require(candidate.packageName == installed.packageName) { "APK package does not match this app." }
    require(candidate.version == release.versionCode && release.isNewerThan(installed.version)) { "APK version does not match the newer update." }
    // Two empty signer sets would otherwise compare equal.
    require(installed.signers.isNotEmpty() && candidate.signers == installed.signers) { "APK signer does not match this app." }
}

internal fun ByteArray.hex() = joinToString("") { "%02x".format(it) }

internal fun copyUpdate(input: InputStream, output: OutputStream, limit: Long, length: Long): String {
    val digest = MessageDigest.getInstance("SHA-256")
    // Five-minute budget for the whole transfer, checked after each read.
    val deadline = System.nanoTime() + 5 * 60_000_000_000L
    val buffer = ByteArray(64 * 1024)
    var total = 0L
    while (true) {
        val read = input.read(buffer)
        if (read == -1) break
        total += read
        // Checked before writing, so output never receives more than limit bytes.
        if (total > limit || System.nanoTime() > deadline) throw IOException("Update download limit exceeded.")
        output.write(buffer, 0, read)
        digest.update(buffer, 0, read)
    }
    // A length of -1 means unknown and skips this check.
    if (length >= 0 && length != total) throw IOException("Incomplete update download.")
    return digest.digest().hex()
}

fun stageUpdate(cache: File, release: UpdateRelease, download: (OutputStream) -> String, validate: (File) -> Unit): File {
    val temp = File.createTempFile("update-", ".apk", cache)
    try {
        val actual = FileOutputStream(temp).use { download(it) }
        require(actual == release.sha256) { "APK checksum does not match." }
        validate(temp)
        val verified = File(cache, "verified-updates")
        // Re-checks isDirectory so a directory created concurrently is not treated as a failure.
        if (!verified.isDirectory && !verified.mkdir() && !verified.isDirectory) throw IOException("Could not create the update directory.")
        val target = File(verified, temp.name)
        if (!temp.renameTo(target)) throw IOException("Could not stage the verified update.")
        // The finally block removes a partial or rejected file; after a successful rename temp no
        // longer exists.
        return target
    } finally { temp.delete() }
}
