/*
 * Drives the app's self-update as a state machine published through step: check fetches the
 * release on the IO dispatcher, begin and permissionResult gate on the install permission,
 * download yields a Ready file, and handingOff and finish end in a Notice. check, begin and
 * permissionResult return unless the current state matches, so repeated or out-of-order taps are
 * ignored. finish deletes the downloaded file, and a file still Ready is also deleted when the
 * view model is cleared.
 */
package com.briveno.crm

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import java.io.File
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

class UpdateFlow(app: Application) : AndroidViewModel(app) {
    private val mutable = MutableStateFlow<UpdateStep>(UpdateStep.Idle)
    val step: StateFlow<UpdateStep> = mutable.asStateFlow()
    internal val client = UpdateClient(app)
    private var handedOff: File? = null

    fun check(manual: Boolean) {
        // Checks only start from Idle, so a second tap while checking, downloading or showing a
        // notice does nothing.
        if (mutable.value != UpdateStep.Idle || "https://crm.example/downloads/android-update.json".isBlank()) return
        mutable.value = UpdateStep.Checking
        viewModelScope.launch {
            val result = runCatching {
                withContext(Dispatchers.IO) {
                    // Clear cached update files older than one day before checking.
                    VerifiedInstaller.clean(getApplication<Application>().cacheDir, System.currentTimeMillis() - 86_400_000L)
                    client.check("https://crm.example/downloads/android-update.json")
                }
            }.onFailure { error -> if (error is CancellationException || error !is Exception) throw error }
            mutable.value = result.fold(
                onSuccess = { release ->
                    when {
                        release != null -> UpdateStep.Available(release)
                        // No newer release: a manual check reports CURRENT, while an automatic one
                        // quietly returns to Idle.
                        manual -> UpdateStep.Notice(UpdateNotice.CURRENT)
                        else -> UpdateStep.Idle
                    }
                },
                onFailure = {
                    if (manual) UpdateStep.Notice(UpdateNotice.CHECK_FAILED) else UpdateStep.Idle
                },
            )
        }
    }

    fun begin() {
        val release = (mutable.value as? UpdateStep.Available)?.release ?: return
        // Without install permission the release is parked in Permission, and permissionResult
        // checks again once the user returns.
        if (!getApplication<Application>().packageManager.canRequestPackageInstalls()) {
            mutable.value = UpdateStep.Permission(release)
            return
        }
        download(release)
    }

    fun permissionResult() {
        val release = (mutable.value as? UpdateStep.Permission)?.release ?: return
        if (getApplication<Application>().packageManager.canRequestPackageInstalls()) download(release)
        else mutable.value = UpdateStep.Notice(UpdateNotice.PERMISSION_DENIED)
    }

    private fun download(release: UpdateRelease) {
        mutable.value = UpdateStep.Downloading
        viewModelScope.launch {
            val result = runCatching { withContext(Dispatchers.IO) { client.download(release) } }
                .onFailure { error -> if (error is CancellationException || error !is Exception) throw error }
            mutable.value = result.fold(
                onSuccess = { file -> UpdateStep.Ready(file) },
                onFailure = { UpdateStep.Notice(UpdateNotice.DOWNLOAD_FAILED) },
            )
        }
    }

    fun handingOff(file: File) {
        // Remembered so finish can delete the file after the state has moved on from Ready.
        handedOff = file
        mutable.value = UpdateStep.Installing
    }

    fun finish(reason: UpdateNotice) {
        (mutable.value as? UpdateStep.Ready)?.file?.delete()
        handedOff?.delete()
        handedOff = null
        mutable.value = UpdateStep.Notice(reason)
    }

    fun dismiss() {
        mutable.value = UpdateStep.Idle
    }

    override fun onCleared() {
        (mutable.value as? UpdateStep.Ready)?.file?.delete()
        super.onCleared()
    }
}
