package com.briveno.crm

import android.app.Activity
import android.app.Application
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ActivityInfo
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.content.pm.Signature
import android.content.pm.SigningInfo
import android.provider.Settings
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ApplicationProvider
import java.io.File
import java.net.URL
import java.security.MessageDigest
import java.util.zip.ZipFile
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowActivity
import org.robolectric.shadows.ShadowApplicationPackageManager

/**
 * Plays Android's APK archive reader, which Robolectric lacks (it can't read an APK's manifest and
 * signature, and the stand-in serves a plain archive): the package and version come from the
 * archive's own README, the signer is the one this test says the archive was signed with.
 */
@Implements(className = "android.app.ApplicationPackageManager", isInAndroidSdk = false)
class ArchiveReader : ShadowApplicationPackageManager() {
    @Implementation
    override fun getPackageArchiveInfo(archiveFilePath: String, flags: Int): PackageInfo? {
        val text = runCatching {
            ZipFile(archiveFilePath).use { zip -> zip.getInputStream(zip.getEntry("README.txt")).reader().readText() }
        }.getOrNull() ?: return null
        val found = Regex("for (\\S+) versionCode (\\d+)").find(text) ?: return null
        return PackageInfo().apply {
            packageName = found.groupValues[1]
            longVersionCode = found.groupValues[2].toLong()
            signingInfo = signedBy(signer)
        }
    }

    companion object {
        var signer = "briveno-release-key"

        fun signedBy(key: String): SigningInfo = Shadow.newInstanceOf(SigningInfo::class.java)
            .also { shadowOf(it).setSignatures(arrayOf(Signature(key.toByteArray()))) }
    }
}

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ArchiveReader::class])
class UpdateTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val packages get() = shadowOf(app.packageManager)
    private val installer = ComponentName("com.android.packageinstaller", "com.android.packageinstaller.InstallStart")

    @Before fun stand() {
        StubBackend.await()
        StubBackend.control("reset", JSONObject())
        forgetFileRoots()
        // The view-model factory singleton would hand UpdateFlow an earlier test's Application.
        ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance").apply { isAccessible = true }.set(null, null)
        // The installed app is signed with the release key (Robolectric gives it no signature).
        packages.getInternalMutablePackageInfo(app.packageName).signingInfo = ArchiveReader.signedBy("briveno-release-key")
        ArchiveReader.signer = "briveno-release-key"
        packages.setCanRequestPackageInstalls(false)
        // The system package installer, whose part the test plays below.
        packages.installPackage(PackageInfo().apply {
            packageName = installer.packageName
            applicationInfo = ApplicationInfo().apply { packageName = installer.packageName; flags = ApplicationInfo.FLAG_SYSTEM }
        })
        packages.addActivityIfNotPresent(installer).apply { exported = true; enabled = true }
        packages.addIntentFilterForActivity(installer, IntentFilter("android.intent.action.INSTALL_PACKAGE").apply {
            addCategory(Intent.CATEGORY_DEFAULT)
            addDataScheme("content")
            addDataType("application/vnd.android.package-archive")
        })
    }

    private fun updates(): ShadowActivity {
        val activity = Robolectric.buildActivity(FieldPhoneActivity::class.java,
            Intent(app, FieldPhoneActivity::class.java).putExtra("mode", "updates").putExtra("ru", false)).setup().get()
        return shadowOf(activity)
    }

    private fun shown(text: String) =
        compose.waitUntil(20_000) { compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() }

    private fun launched(screen: ShadowActivity): ShadowActivity.IntentForResult {
        // Work resumed from the IO threads waits for the UI to idle, so it is let run while waiting.
        compose.waitUntil(20_000) { compose.waitForIdle(); screen.peekNextStartedActivityForResult() != null }
        return screen.nextStartedActivityForResult
    }

    @Test fun updateIsOfferedDownloadedVerifiedAndInstalled() {
        val screen = updates()
        shown("Briveno CRM update")
        compose.onNodeWithText("Update").performClick()
        // No install permission yet: Android's "install unknown apps" screen; the user allows it.
        val settings = launched(screen)
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.intent.action)
        assertEquals("package:${app.packageName}", settings.intent.dataString)
        packages.setCanRequestPackageInstalls(true)
        screen.receiveResult(settings.intent, Activity.RESULT_CANCELED, null)
        // Downloaded and verified, the APK goes to the system installer through VerifiedUpdateProvider.
        val install = launched(screen)
        assertEquals(installer, install.intent.component)
        assertEquals("${app.packageName}.updates", install.intent.data!!.authority)
        val manifest = JSONObject(URL("https://crm.example/downloads/android-update.json").readText())
        val apk = File(app.cacheDir, "verified-updates/" + install.intent.data!!.lastPathSegment).readBytes()
        assertEquals(manifest.getString("sha256"), MessageDigest.getInstance("SHA-256").digest(apk).hex())
        screen.receiveResult(install.intent, Activity.RESULT_OK, null)
        shown("The update was installed.")
        // The handed-off file is removed once the installer answered.
        assertTrue(File(app.cacheDir, "verified-updates").listFiles().orEmpty().isEmpty())
    }

    @Test fun foreignSignerFailsAndAnEqualVersionIsCurrent() {
        ArchiveReader.signer = "someone-else"
        packages.setCanRequestPackageInstalls(true)
        val screen = updates()
        shown("Briveno CRM update")
        compose.onNodeWithText("Update").performClick()
        shown("Could not download or verify the update.")
        assertNull(screen.nextStartedActivityForResult)
        assertTrue(File(app.cacheDir, "verified-updates").listFiles().orEmpty().isEmpty())
        assertTrue(app.cacheDir.listFiles()!!.none { it.name.startsWith("update-") })

        // Once installed at the offered version, a manual check says the app is current.
        compose.onNodeWithText("OK").performClick()
        packages.getInternalMutablePackageInfo(app.packageName).longVersionCode =
            JSONObject(URL("https://crm.example/downloads/android-update.json").readText()).getLong("versionCode")
        compose.onNodeWithText("Check for updates").performClick()
        shown("Your app is up to date.")
    }
}

/**
 * FileProvider keeps each authority's root in a static cache, which outlives a test's cache
 * directory under Robolectric (a fresh one per test); a test that hands out provider URIs clears it.
 */
fun forgetFileRoots() =
    (androidx.core.content.FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as HashMap<*, *>).clear()
