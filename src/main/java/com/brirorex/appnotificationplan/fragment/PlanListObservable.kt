/*
 * Property delegate over a plan list: after each assignment it diffs the old and new lists and
 * sends the resulting updates to the adapter.
 */
package com.brirorex.appnotificationplan.fragment

import androidx.recyclerview.widget.DiffUtil
import com.brirorex.appnotificationplan.model.Plan
import kotlin.properties.ObservableProperty
import kotlin.reflect.KProperty

internal class PlanListObservable(
    defaultValue: List<Plan>,
    private val fragment: PlanListFragment,
    private val adapter: PlanListFragment.PlanListAdapter
) : ObservableProperty<List<Plan>>(defaultValue) {

    override fun afterChange(property: KProperty<*>, oldValue: List<Plan>, newValue: List<Plan>) {
        // Passing false turns off move detection, so a reordered item shows as a removal plus an
        // insertion.
        DiffUtil.calculateDiff(fragment.PlanDiffCallback(oldValue, newValue), false)
            .dispatchUpdatesTo(adapter)
    }

}
