package com.briveno.crm

import android.content.Context
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.os.Build
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.IOException
import java.io.OutputStream
import java.net.URI
import java.security.MessageDigest
import javax.net.ssl.HttpsURLConnection

/**
 * Checks an update manifest and downloads the APK, verifying its checksum, package, version and
 * signers against this app.
 */
class UpdateClient(private val context: Context) {
    private val pm: PackageManager = context.packageManager
    /**
     * API 28 replaced GET_SIGNATURES with GET_SIGNING_CERTIFICATES; identity() reads the matching
     * field at each level.
     */
    private val signingFlags = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) PackageManager.GET_SIGNING_CERTIFICATES else PackageManager.GET_SIGNATURES

    fun check(manifestUrl: String): UpdateRelease? {
        val body = ByteArrayOutputStream()
        val manifest = httpsUri(manifestUrl)
        get(manifest, body, 64 * 1024L)
        val release = UpdateRelease.parse(body.toString(Charsets.UTF_8.name()))
        // The APK must come from the same host and port as the manifest.
        require(release.url.host.equals(manifest.host, true) && release.url.toURL().effectiveHttpsPort() == manifest.toURL().effectiveHttpsPort())
        return release.takeIf { it.isNewerThan(installed().version) }
    }

    /**
     * The APK is capped at 256 MiB, and the staged file is returned only after the checksum and
     * identity checks pass.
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
            // Redirects are not followed, so the host and port checked in check() are the ones
            // actually contacted.
            connection.instanceFollowRedirects = false
            connection.connectTimeout = 15_000
            connection.readTimeout = 15_000
            connection.useCaches = false
            // Asks for an unencoded body so the declared length counts the same bytes that
            // copyUpdate reads.
            connection.setRequestProperty("Accept-Encoding", "identity")
            if (connection.responseCode != HttpsURLConnection.HTTP_OK) throw IOException("Update server returned HTTP ${connection.responseCode}.")
            val declared = connection.contentLengthLong
            // An unknown length is -1 and passes here; copyUpdate still enforces the limit while
            // reading.
            if (declared > limit) throw IOException("Update download limit exceeded.")
            return connection.inputStream.use { copyUpdate(it, output, limit, declared) }
        } finally { connection.disconnect() }
    }
}
