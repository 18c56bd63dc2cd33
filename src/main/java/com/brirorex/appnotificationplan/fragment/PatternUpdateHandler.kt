/*
 * Refreshes the plan's row in the adapter, then updates the next-notification data shown for that
 * same plan.
 */
package com.brirorex.appnotificationplan.fragment

import com.brirorex.appnotificationplan.model.Plan

internal class PatternUpdateHandler(
    private val adapter: PlanListFragment.PlanListAdapter
) : Function1<Plan, Unit> {
    override fun invoke(p: Plan) {
        adapter.updateItem(p)
        adapter.setDataOfNextNotification(p)
    }
}
