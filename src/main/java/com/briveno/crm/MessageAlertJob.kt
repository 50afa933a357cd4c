/*
 * Runs one background refresh pass, family alerts first and then message alerts, and reports
 * whether the job should be retried. The second step runs even if the first fails. The message
 * step is skipped when the stored role is family.
 */
package com.briveno.crm

import android.app.job.JobParameters
import android.app.job.JobService
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

class MessageAlertJob : JobService() {
    private var task: Job? = null

    override fun onStartJob(params: JobParameters): Boolean {
        // onStartJob returns true because the work continues in this coroutine, which must end by
        // calling jobFinished.
        task = CoroutineScope(Dispatchers.Main.immediate).launch {
            var failed = false
            listOf(true, false).forEach { family ->
                try {
                    if (family) FamilyAlerts.refresh(this@MessageAlertJob)
                    else if (MessageAlerts.prefs(this@MessageAlertJob).getString("role", null) != "family") {
                        MessageAlerts.refresh(this@MessageAlertJob)
                    }
                } catch (error: CancellationException) {
                    // Rethrown so that cancellation from onStopJob ends the coroutine instead of
                    // counting as a failure.
                    throw error
                } catch (error: ApiFailure) {
                    // A forbidden response is not worth a retry.
                    if (error.status != 403) failed = true
                } catch (_: Exception) {
                    failed = true
                }
            }
            // Passing failed as true asks the scheduler to retry; for example, one 403 and one
            // success gives false.
            jobFinished(params, failed)
        }
        return true
    }

    override fun onStopJob(params: JobParameters): Boolean {
        task?.cancel()
        // Returning true asks for the job to be rescheduled after a stop.
        return true
    }
}
