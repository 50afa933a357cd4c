/*
 * Runs WeekSync inside a JobService, one coroutine per job id. onStopJob and onDestroy cancel
 * those coroutines, and a failed run asks the scheduler to retry.
 */
package com.briveno.crm

import android.app.job.JobParameters
import android.app.job.JobService
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

class WeekSyncService : JobService() {

    private val jobs = mutableMapOf<Int, Job>()

    override fun onStartJob(params: JobParameters): Boolean {
        jobs[params.jobId] = CoroutineScope(Dispatchers.Main + SupervisorJob()).launch {
            var retry = false
            try {
                WeekSync.run(applicationContext)
            } catch (e: CancellationException) {
                // Rethrowing cancellation keeps a stopped job from counting as a failure, and
                // jobFinished is then skipped.
                throw e
            } catch (e: Exception) {
                retry = true
            } finally {
                // Runs on success, failure or cancellation, so the map never keeps finished jobs.
                jobs.remove(params.jobId)
            }
            jobFinished(params, retry)
        }
        // True tells the scheduler the work continues until jobFinished is called.
        return true
    }

    override fun onStopJob(params: JobParameters): Boolean {
        // Returning true asks the scheduler to reschedule the interrupted job.
        jobs.remove(params.jobId)?.cancel()
        return true
    }

    override fun onDestroy() {
        jobs.values.toList().forEach { it.cancel() }
        super.onDestroy()
    }
}
