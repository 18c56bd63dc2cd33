/*
 * Click callback that expands or collapses a plan row's pattern section, stores the resulting
 * state on the plan and saves it, refreshing the row through PlansUpdatedHandler once saved.
 */
package com.brirorex.appnotificationplan.fragment

import android.view.View

import com.brirorex.appnotificationplan.model.Plan

internal class PlanExpandToggleHandler(
    private val fragment: PlanListFragment,
    private val adapter: PlanListFragment.PlanListAdapter,
    private val holder: PlanListFragment.PlanListViewHolder,
    private val plan: Plan
) : Function1<View, Unit> {
    override fun invoke(p: View) {
        adapter.toggle(holder.expand, holder.patternExpandableLayout)
        // Read after the toggle so the stored flag matches the layout's new state.
        plan.expanded = holder.patternExpandableLayout.isExpanded
        fragment.save(arrayOf(plan), PlansUpdatedHandler(adapter))
    }
}
