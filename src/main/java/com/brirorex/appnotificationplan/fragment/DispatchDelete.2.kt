package com.brirorex.appnotificationplan.fragment

import com.brirorex.appnotificationplan.lib.Dispatcher

/**
 * Tells PLAN-category listeners which entries were removed, passing the array through unchanged.
 */
internal fun dispatchDelete(fragment: PlanListFragment, removed: Array<String>) {
    Dispatcher.dispatch(
        fragment,
        Dispatcher.Action.RECEIVE_DELETE,
        Dispatcher.Category.PLAN,
        removed
    )
}
