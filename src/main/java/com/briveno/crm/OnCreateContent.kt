/*
 * Lets a composable draw the activity's screen for one stored account.
 */
package com.briveno.crm

import androidx.compose.runtime.Composable

internal class OnCreateContent(
    private val activity: WeekActivity,
    private val account: WeekUser,
) {
    @Composable
    fun Content() {
        activity.Screen(account)
    }
}
