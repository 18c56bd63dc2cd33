/*
 * The success counterpart of savePatternFailure. A null resolve makes this call do nothing.
 */
package com.brirorex.appnotificationplan.fragment

import com.brirorex.appnotificationplan.model.Plan

/**
 * resolve が指定されていれば、保存したプランを渡して呼び出す。
 */
internal fun savePatternResolve(resolve: ((Plan) -> Unit)?, plan: Plan) {
    resolve?.invoke(plan)
}
