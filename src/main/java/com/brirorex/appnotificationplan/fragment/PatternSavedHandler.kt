/*
 * Runs after a pattern is saved; it ignores the returned plan and has the fragment fetch its data
 * again.
 */
package com.brirorex.appnotificationplan.fragment

import com.brirorex.appnotificationplan.model.Plan

internal class PatternSavedHandler(
    private val fragment: PlanListFragment
) : Function1<Plan, Unit> {
    override fun invoke(it: Plan) {
        fragment.fetch()
    }
}
