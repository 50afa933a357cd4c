package com.briveno.crm

import androidx.compose.foundation.layout.Column
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import org.json.JSONObject

/**
 * A null customer opens with empty fields. onSave receives a new JSONObject holding name, phone
 * and email, and saving never closes the dialog here.
 */
@Composable
@Suppress("LongMethod")
private fun CustomerEntry(
    ru: Boolean,
    customer: JSONObject?,
    busy: Boolean,
    close: () -> Unit,
    onSave: (JSONObject) -> Unit,
) {
    // Field values are reset whenever a different customer is shown.
    var name by remember(customer) { mutableStateOf(customer?.optString("name").orEmpty()) }
    var phone by remember(customer) { mutableStateOf(customer?.optString("phone").orEmpty()) }
    var email by remember(customer) { mutableStateOf(customer?.optString("email").orEmpty()) }
    // Back presses and outside taps are ignored while busy, matching the disabled buttons, so the
    // dialog cannot close mid-save.
    AlertDialog(
        onDismissRequest = { if (!busy) close() },
        confirmButton = {
            TextButton(
                onClick = {
                    onSave(
                        JSONObject()
                            .put("name", name)
                            .put("phone", phone)
                            .put("email", email),
                    )
                },
                enabled = !busy,
            ) {
                Text(if (ru) "Сохранить" else "Save")
            }
        },
        dismissButton = {
            TextButton(onClick = close, enabled = !busy) {
                Text(if (ru) "Отменить" else "Cancel")
            }
        },
        title = { Text(if (ru) "Карточка клиента" else "Customer details") },
        text = {
            Column {
                // Each field rejects any edit that would pass its cap (160, 40 or 254 characters)
                // instead of trimming it, so pasting longer text leaves the old value unchanged.
                OutlinedTextField(
                    value = name,
                    onValueChange = { if (it.length <= 160) name = it },
                    label = { Text(if (ru) "Имя" else "Name") },
                    singleLine = true,
                )
                OutlinedTextField(
                    value = phone,
                    onValueChange = { if (it.length <= 40) phone = it },
                    label = { Text(if (ru) "Телефон" else "Phone") },
                    singleLine = true,
                )
                OutlinedTextField(
                    value = email,
                    onValueChange = { if (it.length <= 254) email = it },
                    label = { Text("Email") },
                    singleLine = true,
                )
            }
        },
    )
}
