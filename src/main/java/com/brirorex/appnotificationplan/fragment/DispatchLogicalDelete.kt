/*
 * Dispatches a logical-delete-received plan action from the fragment, carrying the given string
 * array as its payload.
 */
package com.brirorex.appnotificationplan.fragment

import com.brirorex.appnotificationplan.lib.Dispatcher

internal fun dispatchLogicalDelete(fragment: PlanListFragment, deleted: Array<String>) {
    Dispatcher.dispatch(
        fragment,
        Dispatcher.Action.RECEIVE_LOGICAL_DELETE,
        Dispatcher.Category.PLAN,
        deleted
    )
}
