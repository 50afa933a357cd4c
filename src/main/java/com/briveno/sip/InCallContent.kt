package com.briveno.sip

import androidx.compose.runtime.Composable
import androidx.compose.runtime.key

/**
 * A keyed wrapper around [InCallActivity.Screen] that applies [key] with
 * [InCallActivity.callId], so the screen re-enters composition with fresh
 * `remember` state whenever the call id changes.
 */
internal class InCallContent(private val activity: InCallActivity) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        key(activity.callId) {
            // Screen is a member of InCallActivity, so it is called with the activity as its
            // receiver.
            with(activity) {
                Screen()
            }
        }
    }
}
