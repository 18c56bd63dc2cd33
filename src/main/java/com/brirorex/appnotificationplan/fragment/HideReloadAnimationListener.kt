/*
 * Animation listener that hides the fragment's reload view once the hide animation ends, then runs
 * the supplied callback.
 */
package com.brirorex.appnotificationplan.fragment

import android.view.View
import android.view.animation.Animation

/**
 * @suppress
 */
private class HideReloadAnimationListener(private val fragment: NotificationFragment, private val onFinished: () -> Unit) : Animation.AnimationListener {

    override fun onAnimationStart(animation: Animation) {
    }

    override fun onAnimationEnd(animation: Animation) {
        // Hiding comes before the callback, so the callback already sees the reload view gone.
        fragment.mReload.visibility = View.GONE
        onFinished.invoke()
    }

    override fun onAnimationRepeat(animation: Animation) {
    }
}
