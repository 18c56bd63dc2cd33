/*
 * Puts a fetched plan list into the fragment's adapter, passes it to the optional resolve
 * callback, then dispatches a list-received action.
 */
package com.brirorex.appnotificationplan.fragment

import com.brirorex.appnotificationplan.lib.Dispatcher
import com.brirorex.appnotificationplan.model.Plan

internal fun applyFetchedPlans(fragment: PlanListFragment, data: List<Plan>, resolve: ((List<Plan>) -> Unit)?) {
    fragment.mAdapter.items = data.toMutableList()
    resolve?.invoke(data)

    Dispatcher.dispatch(
        fragment,
        Dispatcher.Action.RECEIVE_LIST,
        Dispatcher.Category.PLAN_LIST
    )
}
