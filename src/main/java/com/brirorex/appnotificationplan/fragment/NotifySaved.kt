/*
 * Passes the saved plans to the resolve callback; does nothing if it is null.
 */
package com.brirorex.appnotificationplan.fragment

import com.brirorex.appnotificationplan.model.Plan

internal fun notifySaved(resolve: ((List<Plan>) -> Unit)?, plans: List<Plan>) {
    resolve?.invoke(plans)
}
