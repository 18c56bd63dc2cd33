/*
 * Shows a non-cancelable dialog that sends the user to the system screen for granting exact-alarm
 * permission, and closes itself when that permission is reported granted. The companion's shown
 * flag is set when the dialog is shown and cleared in onDestroy. While the dialog exists it
 * listens to Dispatcher events.
 */
package com.brirorex.appnotificationplan.fragment

import android.app.AlertDialog
import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.provider.Settings
import android.view.LayoutInflater

import androidx.fragment.app.FragmentManager

import com.brirorex.appnotificationplan.DialogFragment
import com.brirorex.appnotificationplan.R
import com.brirorex.appnotificationplan.lib.Dispatcher

import java.util.Observable
import java.util.Observer

class PermissionAlertDialogFragment : DialogFragment(), Observer {
    companion object {
        fun show(target: FragmentManager) {
            val fragment = newInstance()
            // The flag is raised before the transaction is committed and is only lowered in
            // onDestroy.
            shown = true
            fragment.show(target, fragment.mTag)
        }

        private fun newInstance(): PermissionAlertDialogFragment {
            return PermissionAlertDialogFragment()
        }

        var shown = false
    }

    private val mTag: String = javaClass.name

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        super.onCreateDialog(savedInstanceState)

        // This throws if mContext is still null, so the dialog can only be built after the base
        // class has set it.
        val context = mContext!!

        val layoutInflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val root = layoutInflater.inflate(R.layout.fragment_dialog_permission, null)

        // Because the dialog cannot be cancelled, back presses and outside taps do nothing; only
        // the button or a granted event closes it.
        val dialog = AlertDialog.Builder(context)
            .setView(root)
            .setCancelable(false)
            .setPositiveButton(R.string.open_permission_alarms_reminders) { _, _ ->
                mContext!!.run {
                    val i = Intent(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM)
                    this.startActivity(i)
                }
                dismiss()
            }
            .create()
        // Registered here and removed in onDestroy, so permission events reach this fragment only
        // while it exists.
        Dispatcher.addObserver(this)

        return dialog
    }

    override fun onDestroy() {
        shown = false
        Dispatcher.deleteObserver(this)
        super.onDestroy()
    }

    override fun update(o: Observable?, arg: Any?) {
        if (arg !is Dispatcher.Event) return
        when (arg.category) {
            Dispatcher.Category.PERMISSION -> {
                when (arg.action) {
                    Dispatcher.Action.SCHEDULE_EXACT_ALARM_PERMISSION_STATE_CHANGED -> {
                        // A payload that is not a Boolean throws ClassCastException; false leaves
                        // the dialog open.
                        val isGranted: Boolean = arg.data as Boolean
                        if (isGranted) {
                            dismiss()
                        }
                    }

                    else -> {

                    }
                }
            }

            else -> {

            }
        }
    }
}
