/*
 * Shows a long toast saying that saving data failed; the background undo uses it on failure.
 */
package com.brirorex.appnotificationplan.fragment

import android.widget.Toast
import com.brirorex.appnotificationplan.R

/**
 * @suppress
 */
internal fun showUndoError(fragment: NotificationFragment) {
    Toast.makeText(fragment.mContext, R.string.failed_to_save_data, Toast.LENGTH_LONG).show()
}
