/*
 * Reusable function object that maps a plan to its package name.
 */
package com.brirorex.appnotificationplan.fragment

import com.brirorex.appnotificationplan.model.Plan

internal object PackageNameOf : (Plan) -> String {
    override fun invoke(plan: Plan): String {
        return plan.packageName
    }
}
