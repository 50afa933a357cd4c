/*
 * Runs a background job that loads a stored session, restores the client from it, checks the
 * user's role and sends queued customer drafts through the client's create call. onStartJob
 * launches a main-dispatcher coroutine and returns true, so the system holds the job until
 * jobFinished runs. onStopJob and onDestroy cancel that coroutine. Server errors, rate limits and
 * I/O failures ask for a retry; other failures and early exits do not.
 */
@file:JvmName("DraftSyncJobKt")

package com.briveno.crm

import android.app.job.JobInfo
import android.app.job.JobParameters
import android.app.job.JobScheduler
import android.app.job.JobService
import android.content.ComponentName
import android.content.Context
import java.io.IOException
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

class DraftSyncJob : JobService() {
    private var task: Job? = null
    override fun onStartJob(params: JobParameters): Boolean {
        task = CoroutineScope(SupervisorJob() + Dispatchers.Main).launch {
            var retry = false
            try {
                run sync@{
                    val cache = OfflineCache(this@DraftSyncJob, "native-session-v3", true)
                    val snapshot = cache.load("session") ?: return@sync
                    val profile = snapshot.getJSONObject("profile")
                    val client = CrmClient(CRM_ORIGIN)
                    val username = profile.getString("username")
                    val role = profile.getString("role")
                    if (!client.restore(snapshot) || role !in setOf("technician", "owner", "dispatcher")) return@sync
                    val outbox = CustomerOutbox(OfflineCache(this@DraftSyncJob, "outbox|$CRM_ORIGIN|$role|$username", true))
                    // all is true on an empty list, so an empty outbox ends here too, before any
                    // network call.
                    if (outbox.pending().all { it.has("error") }) return@sync
                    // Only sync while the server still reports the same user and role as the stored session.
                    val fresh = client.get("me")
                    if (fresh.getString("username") != username || fresh.getString("role") != role) return@sync
                    outbox.sync(client::createCustomer)
                }
            } catch (error: CancellationException) {
                // Rethrown so a cancelled run ends without calling jobFinished.
                throw error
            } catch (error: ApiFailure) {
                // For example, 503 or 429 retries, while 404 does not.
                retry = error.status >= 500 || error.status == 429
            } catch (_: IOException) {
                retry = true
            } catch (_: Exception) {
            }
            jobFinished(params, retry)
        }
        return true
    }
    /**
     * Returning true asks the system to reschedule the stopped job.
     */
    override fun onStopJob(params: JobParameters) = true.also { task?.cancel() }
    override fun onDestroy() { task?.cancel(); super.onDestroy() }
    companion object {
        fun schedule(context: Context) {
            // The 30-second backoff grows exponentially across retries, and persisting keeps the
            // job scheduled across reboots.
            val info = JobInfo.Builder(7143, ComponentName(context, DraftSyncJob::class.java))
                .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY).setBackoffCriteria(30_000, JobInfo.BACKOFF_POLICY_EXPONENTIAL)
                .setPersisted(true).build()
            context.getSystemService(JobScheduler::class.java).schedule(info)
        }
    }
}

const val CRM_ORIGIN = "https://crm.example"
