/*
 * Puts a fetched notification list into the fragment's adapter, passes it to the optional resolve
 * callback, then dispatches RECEIVE_LIST without a payload.
 */
package com.brirorex.appnotificationplan.fragment

import com.brirorex.appnotificationplan.lib.Dispatcher
import com.brirorex.appnotificationplan.model.Notification

/**
 * @suppress
 */
private fun showFetchedData(data: List<Notification>, resolve: ((List<Notification>) -> Unit)?, fragment: NotificationFragment) {
    fragment.mAdapter.items = data
    resolve?.invoke(data)
    Dispatcher.dispatch(fragment, Dispatcher.Action.RECEIVE_LIST, Dispatcher.Category.NOTIFICATION_LIST)
}
