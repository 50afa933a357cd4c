/*
 * Holds a proximity screen-off wake lock only while a call is active and audio goes to the
 * earpiece. Callers pass the current state to update, and repeated calls with the same state
 * change nothing.
 */
package com.briveno.sip;

import android.content.Context;
import android.os.PowerManager;
import android.telecom.CallAudioState;

/** Turns the screen off by proximity while an active call plays through the earpiece. */
final class ProximityControl {
    private final PowerManager.WakeLock lock;

    ProximityControl(Context context) {
        PowerManager power = context.getSystemService(PowerManager.class);
        // The lock is null when the power service is missing or the level is unsupported, and
        // update then does nothing.
        lock = power != null && power.isWakeLockLevelSupported(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK)
                ? power.newWakeLock(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK, "FieldlineCRM:earpiece") : null;
        // Not reference-counted, so a single release frees it.
        if (lock != null) lock.setReferenceCounted(false);
    }

    void update(boolean callActive, int route) {
        if (lock == null) return;
        if (needed(callActive, route)) {
            if (!lock.isHeld()) lock.acquire();
        } else if (lock.isHeld()) {
            lock.release();
        }
    }

    /**
     * For example, an active call on the speaker route returns false.
     */
    static boolean needed(boolean callActive, int route) {
        return callActive && route == CallAudioState.ROUTE_EARPIECE;
    }
}
