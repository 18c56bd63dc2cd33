/*
 * Item animator that, when a row's animation finishes, has the adapter lay out and redraw that
 * row's pattern views.
 */
package com.brirorex.appnotificationplan.fragment

import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.RecyclerView

internal class PlanItemAnimator(private val adapter: PlanListFragment.PlanListAdapter) : DefaultItemAnimator() {

    override fun onAnimationFinished(viewHolder: RecyclerView.ViewHolder) {
        // Holders of other types are left alone.
        if(viewHolder is PlanListFragment.PlanListViewHolder) {
            adapter.invalidateOfPatterns(viewHolder)
        }
    }
}
