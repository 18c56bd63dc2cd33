/*
 * The shared failure path for saving a plan from PlanListFragment: a long Toast first, then the
 * optional callback.
 */
package com.brirorex.appnotificationplan.fragment

import android.widget.Toast

import com.brirorex.appnotificationplan.R

/**
 * 保存の失敗を Toast で知らせ、reject が指定されていれば例外を渡して呼び出す。
 */
internal fun savePatternFailure(fragment: PlanListFragment, reject: ((Throwable) -> Unit)?, e: Exception) {
    Toast.makeText(fragment.mContext, R.string.failed_to_save_data, Toast.LENGTH_LONG).show()
    reject?.invoke(e)
}
