package com.briveno.crm

import android.app.Service
import android.content.Context
import android.content.Intent
import java.util.concurrent.CancellationException
import kotlin.coroutines.coroutineContext
import kotlin.jvm.JvmStatic
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.supervisorScope

/**
 * Keeps the alert polling loops running, either inside the phone service or,
 * when that is not up, through MessageAlertService.
 */
object InboxHost {
    private var phone: Service? = null
    private var worker: Job? = null

    val phoneOnline get() = phone != null

    private fun wanted(c: Context) = MessageAlerts.prefs(c).contains("account") &&
        MessageAlerts.enabled(c) && MessageAlerts.permitted(c)

    internal fun start(c: Context) {
        if (!wanted(c)) return
        // Prevents a second pair of loops; stop() clears worker so a later start can relaunch.
        if (worker?.isActive == true) return

        val app = c.applicationContext
        worker = CoroutineScope(Dispatchers.Main.immediate).launch {
            // supervisorScope keeps one loop's failure from cancelling the other.
            supervisorScope {
                // One loop for family-side alerts and one for regular message alerts;
                // the role filter in listen decides which of them handles the account.
                launch { listen(app, family = true) }
                launch { listen(app, family = false) }
            }
        }
    }

    internal fun stop() {
        worker?.cancel()
        worker = null
    }

    /** Runs the loops here while the phone service is up, otherwise starts MessageAlertService. */
    internal fun ensure(c: Context) {
        if (!wanted(c)) return
        if (phoneOnline) start(c) else if (!MessageAlertService.running) {
            // Starting the service can throw; a failure is ignored here.
            runCatching { c.startForegroundService(Intent(c, MessageAlertService::class.java)) }
        }
    }

    /** The phone service now hosts the loops, so the fallback service is stopped. */
    @JvmStatic fun phoneStarted(c: Service) {
        phone = c
        start(c)
        if (MessageAlertService.running) c.stopService(Intent(c, MessageAlertService::class.java))
    }

    @JvmStatic fun phoneStopped(c: Service) {
        // A stale instance stopping must not tear down loops that a newer phone service owns.
        if (phone != c) return
        phone = null
        stop()
        // If alerts are still wanted, this hands the loops to MessageAlertService.
        ensure(c)
    }

    private suspend fun listen(context: Context, family: Boolean) {
        var backoff = 2_000L

        while (coroutineContext.isActive) {
            val prefs = MessageAlerts.prefs(context)
            val account = prefs.getString("account", null)
                ?: return // Signed out.
            val role = prefs.getString("role", null)
            // An owner, or an account with no role, is handled by the regular loop too, so owners
            // run both loops.
            val owned = if (family) role == "family" || role == "owner" else role != "family"
            if (!owned) { // Not this loop's role; look again later.
                delay(4_000)
                continue
            }

            var wait = backoff
            var failure: Exception? = null
            try {
                if (family) FamilyAlerts.refresh(context, background = true) else MessageAlerts.refresh(context)
                backoff = 2_000L
                delay(if (family) 750L else 4_000L)
                continue
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                failure = e
                wait = backoff
                // wait keeps the old value, so successive failures pause 2s, 4s, 8s, 16s, then 30s
                // each; any success resets to 2s.
                backoff = (backoff * 2).coerceAtMost(30_000L)
            }

            if (failure is ApiFailure && failure.status == 401) {
                val current = prefs.getString("account", null)
                // Re-authenticate only if the account is still the one this pass used; a switched
                // account just retries.
                if (current == account) {
                    try {
                        FieldSession.me() // Try to re-authenticate.
                    } catch (c: CancellationException) {
                        throw c
                    } catch (r: ApiFailure) {
                        if (r.status == 401) {
                            // End the session only if the account was not switched meanwhile.
                            val still = prefs.getString("account", null)
                            if (still == account) {
                                MessageAlerts.end(context)
                                return
                            }
                        } // Other verification failures: keep the loop alive.
                    } catch (_: Exception) {
                        // Any other failure: retry later.
                    }
                } // Account replaced or still valid: retry with the current account.
            }
            delay(wait) // Back off after every failure.
        }
    }
}
