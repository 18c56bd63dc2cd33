/*
 * Animation listener that shows the fragment's reload view when the animation starts and runs the
 * supplied callback when it ends.
 */
package com.brirorex.appnotificationplan.fragment

import android.view.View
import android.view.animation.Animation

/**
 * @suppress
 */
class ShowReloadAnimationListener(private val onFinished: () -> Unit, private val fragment: NotificationFragment) : Animation.AnimationListener {

    override fun onAnimationStart(animation: Animation) {
        // Made visible at start because a GONE view draws nothing, so the animation would not be
        // seen.
        fragment.mReload.visibility = View.VISIBLE
    }

    override fun onAnimationEnd(animation: Animation) {
        onFinished.invoke()
    }

    override fun onAnimationRepeat(animation: Animation) {
    }
}
