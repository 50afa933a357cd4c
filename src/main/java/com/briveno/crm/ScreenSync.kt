/*
 * Runs one sync pass for a screen, shows progress through syncing, and turns failures into a
 * localized warning, then reloads the screen state.
 */
package com.briveno.crm

import androidx.compose.runtime.MutableState
import java.util.concurrent.CancellationException

internal class ScreenSync(
    private val activity: WeekActivity,
    private val force: Boolean,
    private val syncing: MutableState<Boolean>,
    private val warning: MutableState<String>,
    private val user: WeekUser,
    private val state: MutableState<WeekState>,
    private val loaded: MutableState<Boolean>,
) {
    suspend fun run() {
        syncing.value = true
        try {
            WeekSync.run(activity, force)
            // A successful pass clears any warning left from an earlier run.
            warning.value = ""
        } catch (cancelled: CancellationException) {
            throw cancelled
        } catch (failure: ApiFailure) {
            warning.value =
                if (failure.status == 401) {
                    activity.tr(
                        "Sign in to CRM again to send your saved changes.",
                        "Для отправки правок снова войдите в CRM под своей учётной записью."
                    )
                } else {
                    activity.tr(
                        "CRM is temporarily unavailable. Your changes are saved.",
                        "CRM временно недоступна. Правки сохранены."
                    )
                }
        } catch (_: Exception) {
            warning.value =
                activity.tr(
                    "Sync will retry. Your saved changes stay on this device.",
                    "Синхронизация повторится. Сохранённые правки остаются на телефоне."
                )
        } finally {
            // Resetting the flag in finally clears it even when cancellation is rethrown.
            syncing.value = false
        }
        // Reached after success or any handled failure, so the screen shows local data either way.
        activity.reload(user, state, loaded)
    }
}
