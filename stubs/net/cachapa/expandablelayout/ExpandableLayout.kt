// Stand-in for net.cachapa.expandablelayout.ExpandableLayout, which no registry serves here: a
// FrameLayout that shows its content when expanded and hides it when collapsed. It starts collapsed.
package net.cachapa.expandablelayout

import android.content.Context
import android.util.AttributeSet
import android.widget.FrameLayout

class ExpandableLayout(context: Context, attrs: AttributeSet? = null) : FrameLayout(context, attrs) {
    var isExpanded = false
        private set

    init {
        visibility = GONE
    }

    /**
     * Animate is ignored here; the change is immediate.
     */
    fun expand(animate: Boolean) {
        isExpanded = true
        visibility = VISIBLE
    }

    fun collapse(animate: Boolean) {
        isExpanded = false
        visibility = GONE
    }
}
