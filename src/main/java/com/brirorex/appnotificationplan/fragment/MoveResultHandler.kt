/*
 * Callback that takes a list of plans and refreshes each one in the adapter; an empty list leaves
 * every row untouched.
 */
package com.brirorex.appnotificationplan.fragment

import com.brirorex.appnotificationplan.model.Plan

internal class MoveResultHandler(
    private val adapter: PlanListFragment.PlanListAdapter
) : Function1<List<Plan>, Unit> {
    override fun invoke(p: List<Plan>) {
        for (plan in p) {
            adapter.updateItem(plan)
        }
    }
}
