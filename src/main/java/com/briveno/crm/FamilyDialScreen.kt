/*
 * Builds the Compose screen for placing an audio or video call from a contact, recent-calls or
 * missed-calls view. When the peer is first composed, it looks up the signed-in account and its
 * role, which fill the title and account state. Each change of account or tab then reloads the
 * history list. Call requests first ask only for the microphone or camera access still missing,
 * remember the requested mode, and start FamilyDialCall once every requested permission is
 * granted. The same MutableState objects go to the content, the call and the helpers, so all of
 * them read and write shared values.
 */
package com.briveno.crm

import android.Manifest
import android.content.pm.PackageManager
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.launch

internal class FamilyDialScreen(private val peer: String, private val missed: Boolean, private val activity: FamilyDialActivity, private val ru: Boolean) {
    @Composable
    operator fun invoke() {
        // Stays false until resolve reads the account's role.
        val dispatch = remember { mutableStateOf(false) }
        // Opening tab: missed calls, recent calls when no peer was given, otherwise the contact itself.
        val tab =
                rememberSaveable(peer, missed) {
                    mutableStateOf(if (missed) "missed" else if (peer.isBlank()) "recent" else "contact")
                }
        // Derived again on every recomposition, so it follows tab changes made by the content.
        val isHistory = tab.value == "recent" || tab.value == "missed"
        val title = remember { mutableStateOf("") }
        val typed = rememberSaveable { mutableStateOf("") }
        val candidates = remember { mutableStateOf<List<PhoneEntry>>(emptyList()) }
        val account = remember { mutableStateOf("") }
        val error = remember { mutableStateOf("") }
        val inCall = remember { mutableStateOf(false) }
        val pendingVideo = remember { mutableStateOf(false) }
        val scope = rememberCoroutineScope()
        // inCall is checked when the lambda runs, so a second request is ignored while a call is
        // active.
        val startCall: (Boolean) -> Unit =
                remember(
                        scope,
                        activity,
                        ru,
                        peer,
                        typed,
                ) {
                    { video: Boolean ->
                        if (!inCall.value) {
                            // Runs in the composition's scope, so the call coroutine is cancelled
                            // when the screen leaves composition.
                            scope.launch { FamilyDialCall(activity, peer, video, inCall, account, ru, error, typed).start() }
                        }
                    }
                }
        val permLauncher =
                rememberLauncherForActivityResult(
                        ActivityResultContracts.RequestMultiplePermissions()
                ) { granted: Map<String, Boolean> ->
                    if (granted.values.all { it }) {
                        // The result callback receives only the permission map, so the mode comes
                        // from pendingVideo; an empty map also counts as all granted.
                        startCall(pendingVideo.value)
                    } else {
                        // A single denial sets the error and no call starts.
                        error.value =
                                FamilyDialActivity.localize(
                                        ru,
                                        "Для аудиозвонка нужен микрофон, для видео — также камера.",
                                        "Calls need microphone access. Video also needs the camera."
                                )
                    }
                }

        // Requests only the permissions still missing before starting the call.
        fun requestCall(video: Boolean) {
            // Stored before any permission prompt so the launcher callback can recover the mode.
            pendingVideo.value = video
            val perms = if (video) listOf(Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA)
                else listOf(Manifest.permission.RECORD_AUDIO)
            val missing = perms.filter { activity.checkSelfPermission(it) != PackageManager.PERMISSION_GRANTED }
            // For example, a video request with the microphone already granted asks only for
            // CAMERA; with nothing missing, the call starts at once.
            if (missing.isEmpty()) startCall(video) else permLauncher.launch(missing.toTypedArray())
        }

        // Keyed on peer, so the lookup repeats only when the peer changes.
        LaunchedEffect(peer) { resolve(peer, dispatch, account, ru, title, error) }
        // Reloads the list whenever the account or the selected tab changes.
        LaunchedEffect(account.value, tab.value) { loadCandidates(isHistory, activity, account, tab, candidates) }
        MaterialTheme { FamilyDialContent(isHistory, peer, ru, typed, activity, dispatch, title, tab, error, ::requestCall, permLauncher, inCall, pendingVideo, account, candidates)() }
    }
}

// Finds the signed-in account and whether it is a dispatcher; the title is the peer, or the
// generic heading of the account's role when no peer was given.
private suspend fun resolve(peer: String, dispatch: MutableState<Boolean>, account: MutableState<String>, ru: Boolean, title: MutableState<String>, error: MutableState<String>) {
    try {
        // Any failure here, including a missing key, falls through to the generic error below.
        val me = FieldSession.me()
        dispatch.value = me.getString("role") == "dispatcher"
        account.value = me.getString("username")
        title.value = peer.ifBlank {
            if (dispatch.value) FamilyDialActivity.localize(ru, "Звонок диспетчера", "Dispatch call")
            else FamilyDialActivity.localize(ru, "Семейный звонок", "Family call")
        }
    } catch (cancel: CancellationException) {
        // Rethrown so that cancelling the LaunchedEffect is not reported as a connection error.
        throw cancel
    } catch (_: Exception) {
        // dispatch stays false and account stays blank, so loadCandidates skips loading.
        error.value = FamilyDialActivity.localize(ru, "Не удалось загрузить аккаунт. Проверьте подключение.", "Could not load the account. Check the connection.")
    }
}

// The history tabs list the account's recent or missed calls and, as PhoneHome does, mark the
// listed calls seen; other tabs load nothing.
private fun loadCandidates(history: Boolean, activity: FamilyDialActivity, account: MutableState<String>, tab: MutableState<String>, candidates: MutableState<List<PhoneEntry>>) {
    // On an early return, candidates keep their last value.
    if (!history || account.value.isBlank()) return
    candidates.value = PhoneLog.list(activity, account.value, tab.value == "missed")
    // Acknowledges using the timestamp of the first unread entry in list order; if no entry is
    // unread, nothing is called.
    candidates.value.firstOrNull { it.unread }?.let { PhoneLog.acknowledge(activity, account.value, it.at) }
}
