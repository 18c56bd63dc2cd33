/*
 * Builds the about-app dialog from a layout: it sizes the app image to the display, fills in the
 * version text, makes four link texts open web pages and makes a close text dismiss the dialog.
 * Callers go through the companion show, which creates an instance and shows it under the
 * class-name tag. Every click handler is wrapped in Helper.debounce.
 */
package com.brirorex.appnotificationplan.fragment

import android.app.AlertDialog
import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.FragmentManager
import com.brirorex.appnotificationplan.DialogFragment
import com.brirorex.appnotificationplan.R
import com.brirorex.appnotificationplan.lib.Helper

/**
 * アプリ情報を出力するダイアログフラグメント
 */
class AboutAppDialogFragment : DialogFragment() {
    companion object {

        fun show(target: FragmentManager) {
            val fragment = newInstance()

            // The tag is the class name, so every shown instance uses the same tag.
            fragment.show(target, fragment.mTag)
        }

        private fun newInstance(): AboutAppDialogFragment {
            return AboutAppDialogFragment()
        }
    }

    private val mTag = javaClass.name

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        super.onCreateDialog(savedInstanceState)

        // The non-null assertion throws if mContext is null when the dialog is created.
        val inflater = mContext!!.getSystemService(Context.LAYOUT_INFLATER_SERVICE)
                as LayoutInflater

        val view = inflater
            .inflate(R.layout.fragment_dialog_about_app, null)

        // アプリ画像
        view.findViewById<ImageView>(R.id.iv_app).also {
            val size = Helper.getDisplaySize()
            // Landscape uses 20% of the width and portrait uses 40%. For example, a width of 1080
            // in portrait gives a height of 432.
            val height = if (size.width > size.height) 0.2f else 0.4f
            it.layoutParams.height = (size.width * height).toInt()
            // The height is changed on layoutParams directly, so a layout pass is requested to
            // apply it.
            it.requestLayout()
        }
        // バージョン名
        view.findViewById<TextView>(R.id.tv_version).also {
            it.text = getString(
                R.string.version,
                "1.1.11"
            )
        }
        // リンクテキスト
        for (id in listOf(
            R.id.tv_help,
            R.id.tv_feedback,
            R.id.tv_terms_of_service,
            R.id.tv_privacy_policy
        )) {
            view.findViewById<TextView>(id).also {
                it.setOnClickListener(Helper.debounce {
                    Helper.openWeb(
                        mContext, when (id) {
                            R.id.tv_help -> Helper.WebContent.HELP
                            R.id.tv_feedback -> Helper.WebContent.FEEDBACK
                            R.id.tv_terms_of_service -> Helper.WebContent.TERMS_OF_SERVICE
                            R.id.tv_privacy_policy -> Helper.WebContent.PRIVACY_POLICY
                            else -> Helper.WebContent.TOP
                        }
                    )
                })
            }
        }
        // 閉じる
        view.findViewById<TextView>(R.id.tv_close).also {
            it.setOnClickListener(Helper.debounce { dismiss() })
        }

        // The dialog sets no builder buttons, so tv_close is the dialog's own close control.
        return AlertDialog.Builder(mContext)
            .setView(view)
            .create()
    }
}
