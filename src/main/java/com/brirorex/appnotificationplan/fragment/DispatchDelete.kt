/*
 * Forwards deletion results to the shared dispatcher as RECEIVE_DELETE events, tagged NOTIFICATION
 * for integer ids or PLAN for string keys, with the payload passed unchanged.
 */
package com.brirorex.appnotificationplan.fragment

import com.brirorex.appnotificationplan.lib.Dispatcher

/**
 * @suppress
 */
private fun dispatchDelete(fragment: NotificationFragment, ids: IntArray) {
    Dispatcher.dispatch(fragment, Dispatcher.Action.RECEIVE_DELETE, Dispatcher.Category.NOTIFICATION, ids)
}

internal fun dispatchDelete(fragment: PlanListFragment, removed: Array<String>) {
    Dispatcher.dispatch(
        fragment,
        Dispatcher.Action.RECEIVE_DELETE,
        Dispatcher.Category.PLAN,
        removed
    )
}
