package com.briveno.sip

import android.media.AudioDeviceInfo
import androidx.compose.ui.graphics.Color

private val navy = Color(0xFF101E31)
private val slate = Color(0xFF253950)
private val mint = Color(0xFF81E2CF)
private val soft = Color(0xFFB3C7DA)

// Leaving Bluetooth prefers the previous route, then the earpiece, then whatever is left.
fun speakerTarget(
    current: Int,
    previous: Int,
    available: List<Int>,
) = if (current == AudioDeviceInfo.TYPE_BLUETOOTH_A2DP) {
    // Bluetooth is removed from the candidates, so leaving it never picks it again. The result is
    // null when no other route is available.
    available.filterNot { it == AudioDeviceInfo.TYPE_BLUETOOTH_A2DP }.let {
        it.firstOrNull { candidate -> candidate == previous }
            ?: it.firstOrNull { candidate -> candidate == AudioDeviceInfo.TYPE_BUILTIN_EARPIECE }
            ?: it.firstOrNull()
    }
} else {
    // Otherwise switch to Bluetooth, or null if it is not available.
    available.firstOrNull { it == AudioDeviceInfo.TYPE_BLUETOOTH_A2DP }
}
