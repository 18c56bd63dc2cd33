/*
 * Adapter extension that makes every child view in a row's pattern layout measure again and
 * redraw.
 */
package com.brirorex.appnotificationplan.fragment

import android.view.View

internal fun PlanListFragment.PlanListAdapter.invalidateOfPatterns(holder: PlanListFragment.PlanListViewHolder) {
    val childCount = holder.patternLinearLayout.childCount
    for (i in 0 until childCount) {
        // getChildAt may return null, so null children are skipped rather than failing.
        holder.patternLinearLayout.getChildAt(i)?.let {
            it.requestLayout()
            it.invalidate()
        }
    }
}
