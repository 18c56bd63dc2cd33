/*
 * Shows a long save-failure toast, then passes the exception to the optional reject callback.
 */
package com.brirorex.appnotificationplan.fragment

import android.widget.Toast
import com.brirorex.appnotificationplan.R

internal fun reportSaveFailure(fragment: PlanListFragment, reject: ((Throwable) -> Unit)?, e: Exception) {
    Toast.makeText(fragment.mContext, R.string.failed_to_save_data, Toast.LENGTH_LONG).show()
    reject?.invoke(e)
}
