/*
 * Gives screens a base fragment that takes its context and an analytics instance on attach and
 * announces each resume through Dispatcher. It also shows or hides a progress view by id in its
 * own layout.
 */
package com.brirorex.appnotificationplan

import android.content.Context
import android.view.View
import com.brirorex.appnotificationplan.lib.Dispatcher
import com.google.firebase.analytics.FirebaseAnalytics

/**
 * フラグメントの基底クラス
 */
abstract class Fragment : androidx.fragment.app.Fragment() {
    var mContext: Context? = null
    /**
     * Set in onAttach and, unlike mContext, not cleared on detach.
     */
    var mFirebaseAnalytics: FirebaseAnalytics? = null

    override fun onAttach(context: Context) {
        super.onAttach(context)
        mContext = context
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(context)
    }

    override fun onDetach() {
        mContext = null
        super.onDetach()
    }

    override fun onResume() {
        super.onResume()
        // Sent on every resume with the fragment itself as sender and no payload.
        Dispatcher.dispatch(this, Dispatcher.Action.RESUME, Dispatcher.Category.INSTANCE)
    }

    fun showProgress(id: Int) {
        // Does nothing before the view is created or after it is destroyed, because view is then
        // null.
        view?.findViewById<View>(id)?.visibility = View.VISIBLE
    }

    fun hideProgress(id: Int) {
        view?.findViewById<View>(id)?.visibility = View.GONE
    }
}
