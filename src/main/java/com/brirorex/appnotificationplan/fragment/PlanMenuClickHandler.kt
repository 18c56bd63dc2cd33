/*
 * Shows a two-item menu dialog for a plan whose choices depend on the fragment's mode: in LIST
 * mode edit or logical delete, otherwise undo the logical delete or delete for good. Whichever
 * item is picked, selection mode is ended first if needed.
 */
package com.brirorex.appnotificationplan.fragment

import android.app.AlertDialog
import android.content.Context
import android.view.View

import com.brirorex.appnotificationplan.R
import com.brirorex.appnotificationplan.model.Plan

internal class PlanMenuClickHandler(
    private val fragment: PlanListFragment,
    private val adapter: PlanListFragment.PlanListAdapter,
    private val plan: Plan

) : Function1<View, Unit> {
    override fun invoke(view: View) {
        val context: Context? = fragment.mContext

        // Without a context no dialog can be built, so the click is ignored.
        if (context != null) {
            val items = if (fragment.mMode == PlanListFragment.MODE.LIST) {
                arrayOf(context.getString(R.string.edit), context.getString(R.string.delete))
            } else {
                arrayOf(context.getString(R.string.undo), context.getString(R.string.delete))
            }

            AlertDialog.Builder(context).setItems(items) { _, which ->
                fragment.finishSelectionModeIfNeeded()

                if (fragment.mMode == PlanListFragment.MODE.LIST) {
                    // which is the index into items, so 0 and 1 map to the first and second labels
                    // built above.
                    when (which) {
                        0 -> adapter.openForm(plan)
                        1 -> fragment.logicalDelete(plan.id)
                    }
                } else {
                    when (which) {
                        0 -> fragment.undoLogicalDelete(plan.id)
                        1 -> fragment.delete(plan.id)
                    }
                }

            }.show()
        }

    }
}
