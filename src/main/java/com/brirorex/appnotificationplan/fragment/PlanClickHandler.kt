/*
 * Row click handler for a plan: in selection mode it toggles the plan's selection and updates the
 * toolbar, otherwise in LIST mode it opens the plan's form.
 */
package com.brirorex.appnotificationplan.fragment

import android.view.View

import com.brirorex.appnotificationplan.model.Plan

internal class PlanClickHandler(
    private val fragment: PlanListFragment,
    private val adapter: PlanListFragment.PlanListAdapter,
    private val plan: Plan,
    private val holder: PlanListFragment.PlanListViewHolder

) : Function1<View, Unit> {
    override fun invoke(view: View) {
        // Selection mode is checked first, so a click never opens the form while selecting;
        // outside selection mode and outside LIST mode the click does nothing.
        if (fragment.mIsSelectionMode) {
            if (adapter.mSelected.contains(plan.id)) {
                adapter.clearItem(plan.id, holder)
            } else {
                adapter.selectItem(plan.id, holder)
            }
            // The toolbar is updated after each toggle so it reflects the new selection.
            fragment.setToolbar()
        } else if (fragment.mMode == PlanListFragment.MODE.LIST) {
            adapter.openForm(plan)
        }
    }
}
