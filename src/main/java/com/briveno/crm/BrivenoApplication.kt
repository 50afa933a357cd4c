/*
 * Tracks the foreground activity and uses it to show incoming-call screens, and adds a crash hook
 * for phone-related failures. The lifecycle callbacks keep a weak reference to the last resumed
 * activity. presentCall reads that reference to choose whether to start the call intent from that
 * activity, from the SIP service context, or not at all. The crash handler wraps the previous
 * default handler, records matching crashes, and then always passes the error on to it.
 */
package com.briveno.crm

import android.app.Activity
import android.app.Application
import android.content.Intent
import android.os.Bundle
import android.provider.Settings
import com.briveno.sip.InCallActivity
import com.briveno.sip.SipService
import java.lang.ref.WeakReference
import kotlin.jvm.JvmStatic

class BrivenoApplication : Application() {
    override fun onCreate() {
        super.onCreate()
        registerActivityLifecycleCallbacks(object : ActivityLifecycleCallbacks {
            override fun onActivityResumed(activity: Activity) {
                visible = WeakReference(activity)
            }

            override fun onActivityPaused(activity: Activity) {
                // Compared by identity, so pausing an activity that is no longer the stored one
                // keeps the newer reference.
                if (visible.get() === activity) visible.clear()
            }

            override fun onActivityCreated(activity: Activity, state: Bundle?) = Unit
            override fun onActivityStarted(activity: Activity) = Unit
            override fun onActivityStopped(activity: Activity) = Unit
            override fun onActivitySaveInstanceState(activity: Activity, state: Bundle) = Unit
            override fun onActivityDestroyed(activity: Activity) = Unit
        })
        // With no existing handler to pass errors on to, no hook is installed.
        val previous = Thread.getDefaultUncaughtExceptionHandler() ?: return
        Thread.setDefaultUncaughtExceptionHandler { thread, error ->
            try {
                // Caps the walk at six throwables so a cyclic cause chain ends; chain.last() is
                // then the deepest cause seen.
                val chain = generateSequence(error) { it.cause }.take(6).toList()
                if (chain.any {
                        val name = it.javaClass.name
                        name.contains("RemoteServiceException") ||
                            it.stackTrace.any { frame ->
                            val className = frame.className
                            className.startsWith("com.briveno.sip.") ||
                                className.startsWith("org.linphone.") ||
                                className.startsWith("android.telecom.") ||
                                className.contains("FieldPhoneActivity")
                        }
                    }) {
                    PhoneDiagnostics.record(this, "phone_crash", chain.last(), true)
                }
            } finally { previous.uncaughtException(thread, error) }
        }
    }

    companion object {
        private var visible = WeakReference<Activity>(null)

        @JvmStatic
        fun presentCall(intent: Intent) {
            // A finishing or destroyed activity counts as no visible activity.
            val activity = visible.get()?.takeIf { !it.isFinishing && !it.isDestroyed }
            // Nothing is started when the call screen is already in front.
            if (activity is InCallActivity) return
            // Without a SIP service context no call screen is started.
            val reference = SipService.currentContext() ?: return
            try {
                // A visible activity starts the intent in its own task; otherwise the service
                // context is used only with overlay permission, adding FLAG_ACTIVITY_NEW_TASK
                // because a non-activity context needs a new task.
                if (activity != null) activity.startActivity(intent)
                else if (Settings.canDrawOverlays(reference)) {
                    reference.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
                }
            } catch (error: RuntimeException) {
                PhoneDiagnostics.record(reference, "present_call", error)
            }
        }
    }
}
