/*
 * Label for the notifications button, passing English and Russian text and the ru flag to
 * crmScreenLabel.
 */
package com.briveno.crm

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable
fun RowScope.NotificationsButtonText(ru: Boolean) {
    Text(crmScreenLabel(ru, "Notifications", "Уведомления"))
}
