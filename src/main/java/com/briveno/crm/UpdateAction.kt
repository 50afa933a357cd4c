/*
 * Runs the app-update flow held in an UpdateFlow view model and shows its current step: a check
 * button, a confirm dialog for an available release, progress text and a notice dialog. The view
 * model's step flow is the shared state. This composable reads it and reacts to each new step. On
 * Permission it opens the unknown-sources settings screen, and on Ready it opens the system
 * installer. The outcomes go back through permissionResult, check, handingOff and finish. Two
 * saveable flags live through activity recreation: one lets an install begin without the dialog,
 * the other keeps a pending settings trip from starting twice.
 */
package com.briveno.crm

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.provider.Settings
import androidx.activity.ComponentActivity
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.withResumed

/**
 * ru picks Russian or English text. With installOnOpen true, the first check starts the download
 * as soon as a release is found, with no confirm dialog.
 */
@Composable
fun UpdateAction(
    ru: Boolean,
    owner: ComponentActivity,
    installOnOpen: Boolean = false,
) {
    // ViewModelProvider(owner) gives back the same instance for the same activity, so the step
    // lives through configuration changes.
    val flow = remember(owner) { ViewModelProvider(owner)[UpdateFlow::class.java] }
    val stepState = flow.step.collectAsState()
    // Seeded from installOnOpen only on first composition; after recreation the saved value is
    // used, so a spent auto-install is not turned back on.
    val autoInstall = rememberSaveable { mutableStateOf(installOnOpen) }
    // True from the launch of the settings screen until its result arrives. Because it is saved, a
    // recreated screen neither opens settings again nor runs the startup check.
    val awaitingInstallPermission = rememberSaveable { mutableStateOf(false) }

    // The result code of the settings screen is not used; the permission is
    // re-read from the package manager instead.
    val launcher =
        rememberLauncherForActivityResult(ActivityResultContracts.StartActivityForResult()) {
            // Cleared first, so a later Permission step can open settings again.
            awaitingInstallPermission.value = false
            when (flow.step.value) {
                is UpdateStep.Permission -> flow.permissionResult()
                // If the step is back at Idle when settings closes, the permission is read again.
                // If it is granted, a new check runs with auto-install on; if not, the flow ends
                // with PERMISSION_DENIED.
                UpdateStep.Idle -> {
                    // Set here so that the Available step that follows begins the download without
                    // the dialog.
                    autoInstall.value = owner.packageManager.canRequestPackageInstalls()
                    if (autoInstall.value) flow.check(true)
                    else flow.finish(UpdateNotice.PERMISSION_DENIED)
                }
                else -> Unit
            }
        }

    // RESULT_OK becomes INSTALLED; any other code, including a cancel, becomes NOT_INSTALLED.
    val installLauncher =
        rememberLauncherForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            flow.finish(
                if (result.resultCode == Activity.RESULT_OK) {
                    UpdateNotice.INSTALLED
                } else {
                    UpdateNotice.NOT_INSTALLED
                },
            )
        }

    // Runs once per flow instance. It is skipped while a settings result is pending, since the
    // settings callback then decides what happens.
    LaunchedEffect(flow) {
        if (!awaitingInstallPermission.value) flow.check(installOnOpen)
    }
    // Keyed on the step, so these side effects run on each change of step, and a running effect is
    // cancelled when the step changes.
    LaunchedEffect(stepState.value) {
        when (val step = stepState.value) {
            is UpdateStep.Available -> {
                if (autoInstall.value) {
                    // Reset before begin, so auto-install is spent at most once. Example: with
                    // installOnOpen true, the first Available calls begin, and a later Available
                    // shows the dialog.
                    autoInstall.value = false
                    flow.begin()
                }
            }
            // A check that ends in a notice (up to date, failed) also uses auto-install up.
            is UpdateStep.Notice -> autoInstall.value = false
            is UpdateStep.Permission -> {
                // Open the settings screen only if it is not already awaited.
                if (!awaitingInstallPermission.value) {
                    // withResumed waits until the activity is resumed, so settings never opens
                    // from the background.
                    owner.lifecycle.withResumed {
                        try {
                            // Set before launch, so a recreation during the settings trip is seen.
                            // If no activity takes the intent, the catch clears the flag and ends
                            // with PERMISSION_DENIED.
                            awaitingInstallPermission.value = true
                            launcher.launch(
                                Intent(
                                    Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                                    Uri.parse("package:${owner.packageName}"),
                                ),
                            )
                        } catch (_: Exception) {
                            awaitingInstallPermission.value = false
                            flow.finish(UpdateNotice.PERMISSION_DENIED)
                        }
                    }
                }
            }
            is UpdateStep.Ready -> {
                owner.lifecycle.withResumed {
                    try {
                        // open may throw before handingOff, and then the flow ends with
                        // INSTALLER_UNAVAILABLE. handingOff is called only once an intent exists,
                        // and before the installer starts.
                        val intent = VerifiedInstaller.open(owner, step.file)
                        flow.handingOff(step.file)
                        installLauncher.launch(intent)
                    } catch (_: Exception) {
                        flow.finish(UpdateNotice.INSTALLER_UNAVAILABLE)
                    }
                }
            }
            else -> Unit
        }
    }

    val step = stepState.value
    // The button works only in Idle, so no second check can start while one is running or a dialog
    // is open.
    val enabled = step == UpdateStep.Idle
    TextButton(
        onClick = { flow.check(true) },
        enabled = enabled,
    ) { Text(text(ru, "Проверить обновления", "Check for updates")) }

    val available = step as? UpdateStep.Available
    // Hidden while autoInstall is set, because the effect above calls begin itself.
    if (available != null && !autoInstall.value) {
        AlertDialog(
            onDismissRequest = { flow.dismiss() },
            confirmButton = {
                TextButton(onClick = { flow.begin() }) {
                    Text(
                        text(ru, "Обновить", "Update"),
                    )
                }
            },
            dismissButton = {
                TextButton(onClick = { flow.dismiss() }) {
                    Text(
                        text(ru, "Позже", "Later"),
                    )
                }
            },
            title = { Text(text(ru, "Обновление Briveno CRM", "Briveno CRM update")) },
            text = { Text(available.release.releaseNotes) },
        )
    }

    // Shown only in the Downloading step; the bar has no progress value.
    if (step == UpdateStep.Downloading) {
        LinearProgressIndicator()
        Text(
            text(
                ru,
                "Загружаем обновление и проверяем подпись…",
                "Downloading the update and verifying its signature…",
            ),
        )
    }
    if (step == UpdateStep.Checking) {
        Text(text(ru, "Проверяем версию…", "Checking for updates…"))
    }
    // Dismissing from outside the dialog and pressing OK both call dismiss.
    val notice = step as? UpdateStep.Notice
    if (notice != null) {
        AlertDialog(
            onDismissRequest = { flow.dismiss() },
            confirmButton = {
                TextButton(onClick = { flow.dismiss() }) {
                    Text("OK")
                }
            },
            text = {
                Text(
                    when (notice.reason) {
                        UpdateNotice.CURRENT ->
                            text(
                                ru,
                                "Установлена актуальная версия.",
                                "Your app is up to date.",
                            )
                        UpdateNotice.CHECK_FAILED ->
                            text(
                                ru,
                                "Не удалось проверить обновления. Проверьте подключение и повторите.",
                                "Could not check for updates. Check your connection and try again.",
                            )
                        UpdateNotice.DOWNLOAD_FAILED ->
                            text(
                                ru,
                                "Не удалось получить или проверить обновление. Повторите попытку.",
                                "Could not download or verify the update. Please try again.",
                            )
                        UpdateNotice.PERMISSION_DENIED ->
                            text(
                                ru,
                                "Android не разрешил Briveno CRM установить обновление. Проверьте настройки установки приложений на телефоне.",
                                "Android has not allowed Briveno CRM to install this update. Check your phone’s app installation settings.",
                            )
                        UpdateNotice.INSTALLER_UNAVAILABLE ->
                            text(
                                ru,
                                "Не удалось открыть системный установщик.",
                                "Could not open the system installer.",
                            )
                        UpdateNotice.NOT_INSTALLED ->
                            text(
                                ru,
                                "Обновление не установлено.",
                                "The update was not installed.",
                            )
                        UpdateNotice.INSTALLED ->
                            text(
                                ru,
                                "Обновление установлено.",
                                "The update was installed.",
                            )
                    },
                )
            },
        )
    }
}

/**
 * Returns one of the two given strings, with no fallback between them.
 */
private fun text(
    ru: Boolean,
    russian: String,
    english: String,
) = if (ru) russian else english
