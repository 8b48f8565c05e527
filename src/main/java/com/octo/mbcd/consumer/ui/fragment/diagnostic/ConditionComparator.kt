/*
 * Orders HealthItem values by descending condition by passing the second item first to
 * compareValues, so null conditions sort last.
 */
package com.octo.mbcd.consumer.ui.fragment.diagnostic

import com.octo.mbcd.consumer.model.HealthItem
import java.util.Comparator

internal class ConditionComparator<T> : Comparator<T> {
    override fun compare(first: T, second: T): Int {
        return compareValues((second as HealthItem).condition,
            (first as HealthItem).condition
        )
    }
}
