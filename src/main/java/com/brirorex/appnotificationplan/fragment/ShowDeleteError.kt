/*
 * Shows a long toast saying that deleting data failed, using the fragment's context.
 */
package com.brirorex.appnotificationplan.fragment

import android.widget.Toast
import com.brirorex.appnotificationplan.R

/**
 * @suppress
 */
private fun showDeleteError(fragment: NotificationFragment) {
    Toast.makeText(fragment.mContext, R.string.failed_to_delete_data, Toast.LENGTH_LONG).show()
}
