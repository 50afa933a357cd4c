/*
 * Keeps a SIP registration in step with a server-issued profile by running one polling coroutine
 * per account and mode. start launches the loop, which loads the user's profile, checks its role
 * and username, fetches the SIP config and re-registers on the shared SipService only when the
 * role-plus-fingerprint signature changes or registration has failed. Between passes the loop
 * waits for a refresh interval or an early update signal. It stops the service when the profile is
 * rejected or doesn't match. lookupCaller uses the same state to resolve caller names only while a
 * field registration is live.
 */
package com.briveno.sip

import android.content.Context
import android.os.SystemClock
import com.briveno.crm.ApiFailure
import com.briveno.crm.CrmClient
import com.briveno.crm.FieldSession
import com.briveno.crm.OfflineCache
import com.briveno.crm.PhoneAssignment
import com.briveno.crm.PhoneLog
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import org.json.JSONObject

class ManagedRegistration(private val service: SipService) {
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    private var task: Job? = null
    private var username: String? = null
    private var fieldMode = false
    /**
     * Conflated, so several trySend calls made before the loop waits collapse into one early
     * wake-up.
     */
    private val updates = Channel<Unit>(Channel.CONFLATED)

    /**
     * Checked both before and after the network lookup, so a caller name that arrives after an
     * account or mode switch is dropped.
     */
    fun matches(name: String) = fieldMode && name == username && task?.isActive == true

    fun lookupCaller(callId: String, number: String?) {
        val account = username ?: return
        // The number must be 7 to 15 digits with an optional leading plus: "+15551234567" passes,
        // while "123" or null returns without a request.
        if (!matches(account) || service.familyMode || service.dispatcherMode || number?.matches(Regex("[+]?[0-9]{7,15}")) != true) return
        scope.launch {
            try {
                val response = FieldSession.call("mobile/caller-name", JSONObject().put("account", account).put("number", number))
                if (matches(account) && response.optString("account") == account) service.callerResolved(callId, response.optString("name"))
            } catch (failure: CancellationException) {
                throw failure
            } catch (ignored: Exception) {
            }
        }
    }

    fun start(name: String, field: Boolean) {
        // The same account and mode with a running loop only asks for an early refresh, which
        // keeps the loop's configured signature and avoids re-registering.
        if (field == fieldMode && name == username && task?.isActive == true) {
            updates.trySend(Unit)
            return
        }
        // The old loop is cancelled and the managed core is cleared before the new account and
        // mode are stored.
        task?.cancel()
        service.clearManagedCore()
        username = name
        fieldMode = field
        task = scope.launch {
            // Field mode has no cache, so cachedSession stays null and the expiry cap below never
            // applies.
            val cache = if (field) null else OfflineCache(service, "native-session-v3", true)
            // configured holds the last registered signature, and empty means nothing is
            // registered. failureAt holds the time of the last ready config, and 0 means there
            // hasn't been one yet.
            var configured = ""
            var failureAt = 0L
            while (isActive) {
                var wait = 15_000L
                try {
                    val client = CrmClient("https://crm.example")
                    val cachedSession = cache?.load("session")
                    if (!field && (cachedSession == null || !client.restore(cachedSession))) {
                        service.stopSelf()
                        return@launch
                    }
                    val profile = if (field) FieldSession.me() else cachedSession?.getJSONObject("profile")
                    // A null profile gives a null role, which is not in the set, so this also
                    // stops the service.
                    if (profile?.optString("role") !in setOf("technician", "owner", "family", "dispatcher") || profile?.optString("username") != name) {
                        service.stopSelf()
                        return@launch
                    }
                    val activeRole = checkNotNull(profile).getString("role")
                    // Flags for other roles are cleared at once, but the active role's flag is set
                    // only when a re-registration happens below.
                    if (activeRole != "owner") service.ownerMode = false
                    if (activeRole != "family") service.familyMode = false
                    if (activeRole != "dispatcher") service.dispatcherMode = false
                    if (field && !PhoneAssignment.eligible(activeRole, profile.optString("phone_assignment"))) {
                        service.stopSelf()
                        return@launch
                    }
                    val config = if (field) {
                        FieldSession.profile(activeRole)
                    } else {
                        val suffix = if (activeRole == "owner") "?profile=business" else ""
                        client.get("$activeRole/sip-config$suffix")
                    }
                    // Throws here if the loop was cancelled during the fetch, so a replaced loop
                    // never registers.
                    ensureActive()
                    if (config.optString("status") != "ready") {
                        service.clearManagedCore()
                        configured = ""
                        service.report("Waiting for SIP profile")
                        wait = 5_000L
                    } else {
                        // The response must belong to the current account and role.
                        check(config.getString("account") == name && config.getString("role") == activeRole)
                        val mobile = MobileProfile.parse(config)
                        val signature = "$activeRole:${mobile.fingerprint}"
                        // When a call is active this is skipped and configured stays unchanged, so
                        // the next pass tries again.
                        if (signature != configured || service.registrationFailed()) {
                            // Never let SIP profile refresh sever an active call.
                            if (!service.hasCall()) {
                                service.clearManagedCore()
                                service.ownerMode = activeRole == "owner"
                                service.familyMode = activeRole == "family"
                                service.dispatcherMode = activeRole == "dispatcher"
                                service.register(mobile.intent(service, name))
                                configured = signature
                            }
                        }
                        if (field && activeRole == "owner") {
                            // A failed call-log sync does not affect the registration.
                            try {
                                PhoneLog.syncOwner(service, name)
                            } catch (failure: CancellationException) {
                                throw failure
                            } catch (ignored: Exception) {
                            }
                        }
                        failureAt = SystemClock.elapsedRealtime()
                        // The interval is in seconds, defaults to 60 and is clamped to 15–300. For
                        // example, 600 gives 300000 ms and 5 gives 15000 ms.
                        wait = config.optLong("refresh_interval", 60).coerceIn(15, 300) * 1000L
                    }
                    cachedSession?.let {
                        // Session expiry caps the wait, with a floor of 1 s. If expires is 40 s
                        // away and wait is 60000, wait becomes 40000.
                        wait = minOf(wait, (it.getLong("expires") - System.currentTimeMillis()).coerceAtLeast(1_000))
                    }
                } catch (failure: CancellationException) {
                    throw failure
                } catch (failure: Exception) {
                    if (failure is ApiFailure && failure.status in setOf(401, 403)) {
                        service.stopSelf()
                        return@launch
                    }
                    // A call may outlive a temporary profile-sync failure.
                    if (!service.hasCall() && (failureAt == 0L || SystemClock.elapsedRealtime() - failureAt >= 120_000L)) {
                        service.clearManagedCore()
                        service.report("SIP profile unavailable")
                        configured = ""
                    }
                    wait = 15_000L
                }
                // A timeout yields null and the loop simply runs the next pass.
                withTimeoutOrNull(wait) { updates.receive() }
            }
        }
    }

    fun userDisabled() {
        // Writes false under the username's key. Nothing happens if no account was ever started.
        username?.let { service.getSharedPreferences("managed-phone", Context.MODE_PRIVATE).edit().putBoolean(it, false).apply() }
    }

    /**
     * After this the scope is cancelled, so a later start launches no working loop.
     */
    fun close() = scope.cancel()
}
