/*
 * Handles a failed fetch: the optional reject callback gets the exception, RECEIVE_NOT_FOUND
 * carrying it is dispatched for the notification list, then a long failure toast appears.
 */
package com.brirorex.appnotificationplan.fragment

import android.widget.Toast
import com.brirorex.appnotificationplan.R
import com.brirorex.appnotificationplan.lib.Dispatcher

/**
 * @suppress
 */
private fun showFetchError(reject: ((Throwable) -> Unit)?, e: Exception, fragment: NotificationFragment) {
    reject?.invoke(e)
    Dispatcher.dispatch(fragment, Dispatcher.Action.RECEIVE_NOT_FOUND, Dispatcher.Category.NOTIFICATION_LIST, e)
    Toast.makeText(fragment.mContext, R.string.failed_to_fetch_data, Toast.LENGTH_LONG).show()
}
