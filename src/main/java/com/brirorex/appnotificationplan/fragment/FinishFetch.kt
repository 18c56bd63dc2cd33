/*
 * Refreshes the fragment's empty state, toolbar and ad item once a fetch ends.
 */
package com.brirorex.appnotificationplan.fragment

internal fun finishFetch(fragment: PlanListFragment) {
    // Empty状態の表示切り替え
    fragment.switchVisibilityEmptyState()
    fragment.setToolbar()
    // 必要なら広告アイテムの変更を通知
    fragment.mAdapter.notifyAdItemChangedIfNeeded()
}
