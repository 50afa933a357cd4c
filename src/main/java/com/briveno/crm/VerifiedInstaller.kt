/*
 * Turns a downloaded update APK into an explicit install intent aimed at a system installer
 * activity, and deletes old update APKs. open first passes the file through checkedFile, then
 * exposes it through a FileProvider content URI and probes the installer actions in turn. clean
 * works separately from a cutoff timestamp.
 */
package com.briveno.crm

import android.content.ClipData
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import androidx.core.content.FileProvider
import java.io.File
import java.io.IOException

object VerifiedInstaller {
    private const val APK = "application/vnd.android.package-archive"

    // Accepts only existing update APKs placed directly in the verified-updates cache directory.
    fun checkedFile(cache: File, file: File): File {
        val dir = File(cache.canonicalFile, "verified-updates")
        val clean = file.canonicalFile
        // Canonical paths make a file in a subfolder or reached through ".." fail the exact parent
        // check; e.g. update-2-1.apk passes, while update_2.apk or a directory throws
        // IllegalArgumentException.
        require(clean.parentFile == dir && clean.name.matches(Regex("update-[a-zA-Z0-9-]+\\.apk")) && clean.isFile)
        return clean
    }

    fun intentFor(uri: Uri, action: String) = Intent(action).apply {
        setDataAndType(uri, APK)
        // The clip data carries the URI so the read-grant flag gives the receiving activity
        // temporary access to it.
        clipData = ClipData.newRawUri("Sample App", uri)
        addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        putExtra(Intent.EXTRA_RETURN_RESULT, true)
    }

    fun open(context: Context, file: File): Intent {
        val clean = checkedFile(context.cacheDir, file)
        val uri = FileProvider.getUriForFile(context, "${context.packageName}.updates", clean)
        val manager = context.packageManager
        // Only system-app activities that handle default-category intents count as candidates.
        val flags = PackageManager.MATCH_DEFAULT_ONLY or PackageManager.MATCH_SYSTEM_ONLY
        // The dedicated install action is tried first; ACTION_VIEW is used only when no exported,
        // enabled system activity handles it.
        listOf("android.intent.action.INSTALL_PACKAGE", Intent.ACTION_VIEW).forEach { action ->
            val intent = intentFor(uri, action)
            val found = manager.queryIntentActivities(intent, flags)
                .mapNotNull { it.activityInfo }
                .filter { it.exported && it.enabled }
            if (found.isNotEmpty()) {
                // The system's default choice is preferred when it is among the matches; otherwise
                // the first match is taken.
                val system = manager.resolveActivity(intent, flags)?.activityInfo
                val target = found.firstOrNull { it.name == system?.name && it.packageName == system?.packageName }
                    ?: found.first()
                return intent.setComponent(ComponentName(target.packageName, target.name))
            }
        }
        // Reached only when neither action found a usable activity.
        throw IOException("System installer unavailable")
    }

    // Deletes update APKs older than the cutoff from the verified-updates directory and the cache root.
    fun clean(cache: File, cutoff: Long) {
        // A missing or unreadable directory lists as null and is treated as empty; failed deletes
        // are ignored.
        sequenceOf(File(cache, "verified-updates").listFiles(), cache.listFiles())
            .flatMap { (it ?: emptyArray()).asSequence() }
            .filter { it.isFile && it.name.startsWith("update-") && it.extension == "apk" && it.lastModified() < cutoff }
            .forEach { it.delete() }
    }
}
