/*
 * Shows a decision button's label: fixed Russian words when ru is set, otherwise the choice text
 * itself.
 */
package com.briveno.crm

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable
fun RowScope.DecisionButtonLabel(ru: Boolean, choice: String) {
    val label = when (ru) {
        true -> when (choice) {
            "approve" -> "Одобрить"
            else -> "Отклонить"
        }
        // E.g. "approve" becomes "Approve".
        false -> choice.replaceFirstChar { it.uppercase() }
    }
    Text(text = label)
}
