/*
 * Draws a phone-style keypad with a display row and reports every change through set. The parent
 * must own the digits string and pass each new value back in. Each key tap appends its character
 * while the length is below limit, the erase key drops the last character, and a "+" key can only
 * start the string. A limit above 4 also enables "+", "*" and "#". The key grid switches between a
 * four-row and a two-row layout depending on the space available.
 */
package com.briveno.crm

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
fun DialPad(
    modifier: Modifier, digits: String, ru: Boolean,
    set: (String) -> Unit, limit: Int
) {
    // Disabled keys use the panel colour as their background, so they blend into the pad and only
    // their grey label shows.
    val panel = Color(0xFF151A23)
    val key = Color(0xFF2D3645)
    val ink = Color(0xFFF7F9FC)

    BoxWithConstraints(modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
        // Short but wide space: lay the keys out in two long rows
        val compact = maxHeight < 266.dp && maxWidth >= 348.dp
        // The display row and every key share this minimum height, so the rows line up in both
        // layouts.
        val keyHeight = 48.dp
        val rows =
            if (compact) listOf("123456", "789*0#")
            else listOf("123", "456", "789", "*0#")
        // Vertical scrolling keeps the lower keys reachable when the available height is smaller
        // than the pad.
        Column(
            Modifier
                .widthIn(max = if (compact) 366.dp else 302.dp)
                .fillMaxWidth()
                .background(panel, RoundedCornerShape(18.dp))
                .verticalScroll(rememberScrollState())
                .padding(8.dp),
            verticalArrangement = Arrangement.spacedBy(4.dp)
        ) {
            Row(
                Modifier.fillMaxWidth().heightIn(min = keyHeight),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // "+" is only shown when limit is above 4. It is only enabled on an empty string,
                // so it can only be the first character. Once tapped it counts toward limit like a
                // digit.
                if (limit > 4) TextButton(
                    { set("+") },
                    Modifier.size(48.dp),
                    enabled = digits.isEmpty(),
                    contentPadding = PaddingValues(0.dp)
                ) {
                    Text("+", color = if (digits.isEmpty()) ink else Color.Gray, fontSize = 22.sp)
                }
                // The weight gives the number all the width the two side buttons leave. From 13
                // characters on, the font drops from 22 to 17 sp to keep it on one line.
                Text(
                    if (digits.isEmpty()) "—" else digits,
                    Modifier.weight(1f),
                    color = ink,
                    fontSize = if (digits.length > 12) 17.sp else 22.sp,
                    fontWeight = FontWeight.SemiBold,
                    textAlign = TextAlign.Center,
                    maxLines = 1
                )
                // Erasing a lone "+" gives an empty string again, which re-enables the "+" key.
                TextButton(
                    { set(digits.dropLast(1)) },
                    Modifier.size(48.dp).semantics(mergeDescendants = false) {
                        // The key shows only a glyph, so screen readers get a spoken label in the
                        // chosen language instead.
                        contentDescription = if (ru) "Стереть цифру" else "Delete digit"
                    },
                    enabled = digits.isNotEmpty(),
                    contentPadding = PaddingValues(0.dp)
                ) {
                    Text("⌫", color = if (digits.isEmpty()) Color.Gray else ink, fontSize = 21.sp)
                }
            }
            rows.forEach { row ->
                Row(
                    Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(4.dp),
                    verticalAlignment = Alignment.Top
                ) {
                    row.forEach { char ->
                        val enabled = limit > 4 || char.isDigit()
                        Button(
                            { if (digits.length < limit) set(digits + char) },
                            Modifier.weight(1f).heightIn(min = keyHeight),
                            enabled = enabled,
                            shape = RoundedCornerShape(12.dp),
                            colors = ButtonDefaults.buttonColors(
                                containerColor = key,
                                contentColor = ink,
                                disabledContainerColor = panel,
                                disabledContentColor = Color(0xFF929BAA)
                            ),
                            contentPadding = PaddingValues(0.dp)
                        ) {
                            Text(char.toString(), fontSize = 24.sp, fontWeight = FontWeight.SemiBold)
                        }
                    }
                }
            }
        }
    }
}
