/*
 * Handles a failed plan fetch by passing the exception to the optional reject callback,
 * dispatching a not-found action for the list, then showing a long toast.
 */
package com.brirorex.appnotificationplan.fragment

import android.widget.Toast
import com.brirorex.appnotificationplan.R
import com.brirorex.appnotificationplan.lib.Dispatcher

internal fun reportFetchFailure(fragment: PlanListFragment, e: Exception, reject: ((Throwable) -> Unit)?) {
    reject?.invoke(e)
    Dispatcher.dispatch(
        fragment,
        Dispatcher.Action.RECEIVE_NOT_FOUND,
        Dispatcher.Category.PLAN_LIST
    )

    Toast.makeText(fragment.mContext, R.string.failed_to_fetch_data, Toast.LENGTH_LONG).show()
}
