/*
 * Property delegate that keeps the notification history adapter in step with list assignments:
 * each new list is diffed against the old one, the changes are sent to the adapter, and the
 * selection is reset.
 */
package com.brirorex.appnotificationplan.fragment

import androidx.recyclerview.widget.DiffUtil
import com.brirorex.appnotificationplan.model.Notification
import kotlin.properties.ObservableProperty
import kotlin.reflect.KProperty

/**
 * @suppress
 */
private class NotificationHistoryObservable(initialValue: List<Notification>, private val fragment: NotificationFragment, private val adapter: NotificationFragment.NotificationHistoryAdapter) : ObservableProperty<List<Notification>>(initialValue) {
    override fun afterChange(property: KProperty<*>, oldValue: List<Notification>, newValue: List<Notification>) {
        // The diff runs on the calling thread with move detection off, so a reordered item shows
        // up as a removal plus an insertion.
        val diffResult = DiffUtil.calculateDiff(fragment.NotificationHistoryDiffCallback(oldValue, newValue), false)
        diffResult.dispatchUpdatesTo(adapter)
        // Cleared after every assignment, even when the new list equals the old one.
        adapter.mSelected.clear()
    }
}
