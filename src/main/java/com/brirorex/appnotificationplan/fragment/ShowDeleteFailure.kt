/*
 * Shows a long toast telling the user that deleting data failed.
 */
package com.brirorex.appnotificationplan.fragment

import android.widget.Toast
import com.brirorex.appnotificationplan.R

internal fun showDeleteFailure(fragment: PlanListFragment) {
    Toast.makeText(fragment.mContext, R.string.failed_to_delete_data, Toast.LENGTH_LONG).show()
}
