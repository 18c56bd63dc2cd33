package com.brirorex.appnotificationplan.fragment

import android.view.View

internal object ParentClickHandler : Function1<View, Unit> {
    /**
     * Relies on the row layout nesting depth; changing the hierarchy breaks this cast or targets
     * the wrong view.
     */
    override fun invoke(view: View) {
        // Forwards the click to the enclosing plan row, five levels up
        ((view.parent.parent.parent.parent.parent) as View).performClick()
    }
}
