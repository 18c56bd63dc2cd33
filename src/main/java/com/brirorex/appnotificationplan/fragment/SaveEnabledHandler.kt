/*
 * Callback that starts a separate main-thread coroutine for each plan in the list, each running
 * saveEnabledTask with the adapter; an empty list starts nothing.
 */
package com.brirorex.appnotificationplan.fragment

import com.brirorex.appnotificationplan.model.Plan
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

internal class SaveEnabledHandler(
    private val adapter: PlanListFragment.PlanListAdapter
) : (List<Plan>) -> Unit {

    override fun invoke(p: List<Plan>) {
        p.forEach { plan ->
            CoroutineScope(Dispatchers.Main).launch {
                saveEnabledTask(adapter, plan)
            }
        }
    }

}
