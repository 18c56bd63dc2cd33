/*
 * Gives dialog fragments a context that is held only while attached, plus helpers that show or
 * hide a progress view by id inside a given view.
 */
package com.brirorex.appnotificationplan

import android.content.Context
import android.view.View

/**
 * ダイアログフラグメントの基底クラス
 */
abstract class DialogFragment : androidx.fragment.app.DialogFragment() {
    var mContext: Context? = null

    override fun onAttach(context: Context) {
        super.onAttach(context)
        mContext = context
    }

    override fun onDetach() {
        // Cleared on detach, so mContext is null whenever the dialog has no host.
        mContext = null
        super.onDetach()
    }

    fun showProgress(view: View, id: Int) {
        // An id that is not in the view is ignored, thanks to the safe call.
        view.findViewById<View>(id)?.visibility = View.VISIBLE
    }

    fun hideProgress(view: View, id: Int) {
        view.findViewById<View>(id)?.visibility = View.GONE
    }
}
