/*
 * Receives the id, rule and enabled flag from the pattern dialog and hands them to the fragment's
 * savePattern, with PatternSavedHandler as its completion callback.
 */
package com.brirorex.appnotificationplan.fragment

internal class PatternSaveHandler(
    private val fragment: PlanListFragment
) : Function3<String, String, Boolean, Unit> {

    override fun invoke(id: String, rule: String, enabled: Boolean) {
        fragment.savePattern(id, rule, enabled, PatternSavedHandler(fragment))
    }

}
