/*
 * Shows a task's request and state joined by a dot, e.g. "Fix login · open".
 */
package com.briveno.crm

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import org.json.JSONObject

@Composable
fun RowScope.TaskSummary(task: JSONObject) {
    Text(text = task.getString("request") + " · " + task.getString("state"))
}
