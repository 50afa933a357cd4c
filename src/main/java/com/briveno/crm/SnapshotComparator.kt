/*
 * Sorts map entries so that those nearest today, whether earlier or later, come first.
 */
package com.briveno.crm

import java.time.LocalDate
import java.time.temporal.ChronoUnit
import kotlin.comparisons.compareValues
import org.json.JSONObject

// Orders entries by how many days their "calendar_day" lies from today.
class SnapshotComparator(private val today: LocalDate) : Comparator<Map.Entry<*, JSONObject>> {
    /**
     * Absolute distance treats past and future alike, so days two before and two after today both
     * give 2 and compare as equal; a day LocalDate.parse cannot read makes it throw.
     */
    override fun compare(first: Map.Entry<*, JSONObject>, second: Map.Entry<*, JSONObject>): Int =
        compareValues(
            Math.abs(ChronoUnit.DAYS.between(today, LocalDate.parse(first.value.text("calendar_day")))),
            Math.abs(ChronoUnit.DAYS.between(today, LocalDate.parse(second.value.text("calendar_day"))))
        )
}
