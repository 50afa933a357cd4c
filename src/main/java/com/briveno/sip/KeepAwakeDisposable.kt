/*
 * Serves as a Compose effect's dispose result, clearing the activity window's keep-screen-on flag
 * on disposal only when keepAwake is true.
 */
package com.briveno.sip

import android.view.WindowManager
import androidx.compose.runtime.DisposableEffectResult

internal class KeepAwakeDisposable(
    private val keepAwake: Boolean,
    private val activity: InCallActivity
) : DisposableEffectResult {
    override fun dispose() {
        if (keepAwake) {
            activity.window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        }
    }
}
