/*
 * Shows the same long delete-failure toast, here for a failed logical delete.
 */
package com.brirorex.appnotificationplan.fragment

import android.widget.Toast
import com.brirorex.appnotificationplan.R

internal fun showLogicalDeleteFailure(fragment: PlanListFragment) {
    Toast.makeText(fragment.mContext, R.string.failed_to_delete_data, Toast.LENGTH_LONG).show()
}
