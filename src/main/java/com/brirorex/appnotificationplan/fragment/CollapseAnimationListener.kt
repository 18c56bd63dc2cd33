/*
 * Animation listener that ignores start and repeat events and, only when the animation ends, sets
 * the given button's icon to the expand-more drawable.
 */
package com.brirorex.appnotificationplan.fragment

import android.view.animation.Animation
import android.widget.ImageButton

import com.brirorex.appnotificationplan.R

internal class CollapseAnimationListener(
        private val button: ImageButton
) : Animation.AnimationListener {
    override fun onAnimationRepeat(animation: Animation?) {
    }

    override fun onAnimationEnd(animation: Animation?) {
        // Setting the icon at the end means the button keeps its previous image for the whole
        // animation.
        this.button.setImageResource(R.drawable.ic_expand_more_dark_24dp)
    }

    override fun onAnimationStart(animation: Animation?) {
    }

}
