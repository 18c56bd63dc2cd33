/*
 * Click callback that opens the pattern dialog filled with this pattern's id, rule and enabled
 * flag, passing a PatternSaveHandler to receive the edited values.
 */
package com.brirorex.appnotificationplan.fragment

import android.view.View

import com.brirorex.appnotificationplan.model.Pattern

internal class PatternClickHandler(
    private val fragment: PlanListFragment,
    private val pattern: Pattern
) : Function1<View, Unit> {
    override fun invoke(view: View) {
        PatternDialogFragment.show(fragment, pattern.id, pattern.rule, pattern.enabled, PatternSaveHandler(fragment))
    }
}
