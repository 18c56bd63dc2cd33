/*
 * Handles two kinds of broadcast. A change of the exact-alarm permission makes Scheduler
 * reschedule and reports whether exact alarms can now be set. Any other broadcast carrying planId
 * and patternId saves and shows a notification for that plan and pattern. It then schedules that
 * plan's next alarm and dispatches the saved id. Every exception is logged and recorded in
 * Crashlytics rather than escaping onReceive.
 */
package com.brirorex.appnotificationplan.receiver

import android.app.AlarmManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log
import com.brirorex.appnotificationplan.lib.Dispatcher
import com.brirorex.appnotificationplan.lib.Helper
import com.brirorex.appnotificationplan.lib.Scheduler
import com.google.firebase.crashlytics.FirebaseCrashlytics

/**
 * アラームを受け取り通知する
 */
class AlarmReceiver : BroadcastReceiver() {
    private val mTag = javaClass.name

    override fun onReceive(context: Context, intent: Intent) {
        try {
            // 正確なアラームの権限が変わった場合は全ての予定を再設定する
            if (intent.action == AlarmManager.ACTION_SCHEDULE_EXACT_ALARM_PERMISSION_STATE_CHANGED) {
                Scheduler.scheduling()
                Dispatcher.dispatch(this, Dispatcher.Action.SCHEDULE_EXACT_ALARM_PERMISSION_STATE_CHANGED,
                        Dispatcher.Category.PERMISSION, Scheduler.canScheduleExactAlarms())
                return
            }
            // An intent missing either extra is dropped silently, with no notification and no
            // rescheduling.
            val planId = intent.getStringExtra("planId") ?: return
            val patternId = intent.getStringExtra("patternId") ?: return
            // id holds what saveNotificationAndNotify returns; if it throws, the dispatch below is
            // skipped and the outer catch logs the error.
            val id = try {
                Helper.saveNotificationAndNotify(context, planId, patternId)
            } finally {
                // 次回のアラームを設定 (also when the notification fails)
                Scheduler.scheduling(planId)
            }
            // Reached only when saving succeeded, so observers always get a real notification id.
            Dispatcher.dispatch(this, Dispatcher.Action.RECEIVE_SAVE, Dispatcher.Category.NOTIFICATION, id)
        } catch (e: Exception) {
            Log.e(mTag, e.message, e)
            FirebaseCrashlytics.getInstance().recordException(e)
        }
    }
}
