package com.brirorex.appnotificationplan.fragment

import android.widget.Toast
import com.brirorex.appnotificationplan.R

internal fun reportSaveFailure(fragment: PlanListFragment, reject: ((Throwable) -> Unit)?, e: Exception) {
    val msgId = R.string.failed_to_save_data
    // The toast is shown before reject, so it appears even if reject throws.
    Toast.makeText(fragment.mContext, msgId, Toast.LENGTH_LONG).show()
    reject?.invoke(e)
}
