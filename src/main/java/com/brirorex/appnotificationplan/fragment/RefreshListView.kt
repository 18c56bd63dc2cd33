/*
 * Refreshes the list screen: empty-state and ad visibility, toolbar, then a scroll back to the
 * top.
 */
package com.brirorex.appnotificationplan.fragment

/**
 * @suppress
 */
private fun refreshListView(fragment: NotificationFragment) {
    fragment.switchVisibilityEmptyState()
    fragment.switchVisibilityAd()
    fragment.setToolbar()
    fragment.mRecyclerView.scrollToPosition(0)
}
