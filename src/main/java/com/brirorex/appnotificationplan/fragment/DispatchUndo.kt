/*
 * Reports restored notification ids to the dispatcher as a RECEIVE_UNDO event in the NOTIFICATION
 * category.
 */
package com.brirorex.appnotificationplan.fragment

import com.brirorex.appnotificationplan.lib.Dispatcher

/**
 * @suppress
 */
internal fun dispatchUndo(fragment: NotificationFragment, ids: IntArray) {
    Dispatcher.dispatch(fragment, Dispatcher.Action.RECEIVE_UNDO, Dispatcher.Category.NOTIFICATION, ids)
}
