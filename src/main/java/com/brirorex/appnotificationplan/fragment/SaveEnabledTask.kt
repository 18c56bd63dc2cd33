/*
 * Refreshes the plan in the adapter and, only if a holder is mapped to its id, rebinds that
 * holder.
 */
package com.brirorex.appnotificationplan.fragment

import com.brirorex.appnotificationplan.model.Plan

internal fun saveEnabledTask(adapter: PlanListFragment.PlanListAdapter, item: Plan) {
    adapter.updateItem(item)
    adapter.mHolderMap[item.id]?.let {
        adapter.setDataOfPlan(it, item)
    }
}
