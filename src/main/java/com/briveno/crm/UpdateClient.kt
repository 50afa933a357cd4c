/*
 * Checks for and downloads a newer build of the running app over HTTPS. check fetches a manifest
 * of at most 64 KiB, parses it into an UpdateRelease, and returns it only when its APK URL shares
 * the manifest's host and port and it is newer than the installed version. download streams the
 * APK into a cache temp file while hashing it, compares that SHA-256 with the release's, then
 * validates the archive's package name, version code and signer digests against the installed app.
 * Only a file passing every check is moved into verified-updates and returned.
 */
package com.briveno.crm

import android.content.Context
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.os.Build
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.net.URI
import java.net.URL
import java.security.MessageDigest
import javax.net.ssl.HttpsURLConnection

class UpdateClient(private val context: Context) {
    private val pm: PackageManager = context.packageManager
    /**
     * Android P and later expose signers through signingInfo, so the flag chosen here must match
     * the branch taken in identity.
     */
    private val signingFlags = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) PackageManager.GET_SIGNING_CERTIFICATES else PackageManager.GET_SIGNATURES

    fun check(manifestUrl: String): UpdateRelease? {
        val body = ByteArrayOutputStream()
        val manifest = httpsUri(manifestUrl)
        get(manifest, body, 64 * 1024L)
        val release = UpdateRelease.parse(body.toString(Charsets.UTF_8.name()))
        // The APK must come from the same host and port as the manifest.
        require(release.url.host.equals(manifest.host, true) && release.url.toURL().effectiveHttpsPort() == manifest.toURL().effectiveHttpsPort())
        // Returns null when the manifest's version is not newer than the installed one.
        return release.takeIf { it.isNewerThan(installed().version) }
    }

    /**
     * The APK is capped at 256 MiB; identity validation runs only after stageUpdate has matched
     * the checksum.
     */
    fun download(release: UpdateRelease): File = stageUpdate(context.cacheDir, release, { get(release.url, it, 256 * 1024 * 1024L) }) { file ->
        val candidate = pm.getPackageArchiveInfo(file.absolutePath, signingFlags) ?: throw IOException("Could not verify the APK archive.")
        validateUpdateIdentity(installed(), identity(candidate), release)
    }

    private fun installed() = identity(pm.getPackageInfo(context.packageName, signingFlags))

    private fun identity(info: PackageInfo): UpdateIdentity {
        val signatures = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) info.signingInfo?.apkContentsSigners else @Suppress("DEPRECATION") info.signatures
        return UpdateIdentity(
            info.packageName,
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) info.longVersionCode else @Suppress("DEPRECATION") info.versionCode.toLong(),
            (signatures ?: emptyArray()).map { MessageDigest.getInstance("SHA-256").digest(it.toByteArray()).hex() }.toSet())
    }

    private fun get(uri: URI, output: OutputStream, limit: Long): String {
        val connection = httpsUri(uri.toString()).toURL().openConnection() as HttpsURLConnection
        try {
            // Redirects are not followed, so any 3xx response fails the HTTP_OK check below.
            connection.instanceFollowRedirects = false
            connection.connectTimeout = 15_000
            connection.readTimeout = 15_000
            connection.useCaches = false
            connection.setRequestProperty("Accept-Encoding", "identity")
            if (connection.responseCode != HttpsURLConnection.HTTP_OK) throw IOException("Update server returned HTTP ${connection.responseCode}.")
            val declared = connection.contentLengthLong
            // An oversized declared length fails before reading; copyUpdate still enforces the
            // limit on bytes actually read.
            if (declared > limit) throw IOException("Update download limit exceeded.")
            return connection.inputStream.use { copyUpdate(it, output, limit, declared) }
        } finally { connection.disconnect() }
    }
}

fun httpsUri(value: String): URI {
    val uri = URI(value)
    require(uri.scheme == "https" && uri.host != null && uri.userInfo == null && uri.fragment == null) { "Update URLs must use HTTPS." }
    return uri
}

internal fun URL.effectiveHttpsPort(): Int = if (port == -1) defaultPort else port

fun validateUpdateIdentity(installed: UpdateIdentity, candidate: UpdateIdentity, release: UpdateRelease) {
    require(candidate.packageName == installed.packageName) { "APK package does not match this app." }
    // The APK must carry exactly the manifest's version code, and that code must exceed the
    // installed one.
    require(candidate.version == release.versionCode && release.isNewerThan(installed.version)) { "APK version does not match the newer update." }
    // An empty installed signer set is rejected, so two unsigned packages can never match.
    require(installed.signers.isNotEmpty() && candidate.signers == installed.signers) { "APK signer does not match this app." }
}

internal fun ByteArray.hex() = joinToString("") { "%02x".format(it) }

internal fun copyUpdate(input: InputStream, output: OutputStream, limit: Long, length: Long): String {
    val digest = MessageDigest.getInstance("SHA-256")
    // Five minutes in nanoseconds; it is checked only after each read returns.
    val deadline = System.nanoTime() + 5 * 60_000_000_000L
    val buffer = ByteArray(64 * 1024)
    var total = 0L
    while (true) {
        val read = input.read(buffer)
        if (read == -1) break
        total += read
        if (total > limit || System.nanoTime() > deadline) throw IOException("Update download limit exceeded.")
        output.write(buffer, 0, read)
        digest.update(buffer, 0, read)
    }
    // A length of -1 means unknown and skips this completeness check.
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
        // The second isDirectory check accepts a directory created concurrently after the first
        // check.
        if (!verified.isDirectory && !verified.mkdir() && !verified.isDirectory) throw IOException("Could not create the update directory.")
        val target = File(verified, temp.name)
        if (!temp.renameTo(target)) throw IOException("Could not stage the verified update.")
        return target
    } finally { temp.delete() }
}
