/*
 * Schedules one alarm per plan that broadcasts to AlarmReceiver with the plan and pattern ids as
 * extras. Each scheduling overload ends in the Plan version, which takes the plan's first pattern
 * from PlanApi, cancels the plan's alarm if there is none, and otherwise sets an alarm at the
 * first time Analyzer computes from the pattern's rule. The no-argument overload does this for
 * every stored Plan. Each plan's intent is made distinct by its type, so scheduling a plan again
 * replaces its earlier alarm.
 */
package com.brirorex.appnotificationplan.lib

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import com.brirorex.appnotificationplan.Application
import com.brirorex.appnotificationplan.api.PlanApi
import com.brirorex.appnotificationplan.model.Pattern
import com.brirorex.appnotificationplan.model.Plan
import com.brirorex.appnotificationplan.receiver.AlarmReceiver
import io.realm.Realm
import java.util.Date

object Scheduler {
    @Synchronized
    fun set(
        planId: String,
        patternId: String,
        date: Date,
        energySaving: Boolean
    ) {
        val intent = getIntent(planId)
        intent.putExtra("planId", planId)
        intent.putExtra("patternId", patternId)
        // FLAG_UPDATE_CURRENT overwrites the extras of an existing PendingIntent for this plan, so
        // the alarm carries the newest pattern id.
        val pendingIntent = getPendingIntent(intent)
        val alarmManager = getAlarmManager()
        // The labeled run block lets each branch return early. With energySaving, M and later use
        // an exact alarm that also fires in idle, and older versions use a plain exact alarm.
        // Without it, an alarm clock with no show intent is used.
        run time@{
            if (energySaving) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, date.time, pendingIntent)
                    return@time
                }
                alarmManager.setExact(AlarmManager.RTC_WAKEUP, date.time, pendingIntent)
                return@time
            }
            alarmManager.setAlarmClock(
                AlarmManager.AlarmClockInfo(date.time, null),
                pendingIntent
            )
        }
    }

    @Synchronized
    private fun cancel(planId: String) {
        val pendingIntent = getPendingIntent(getIntent(planId)) ?: return
        getAlarmManager().cancel(pendingIntent)
    }

    @Synchronized
    fun scheduling() {
        Realm.getDefaultInstance().use { realm ->
            for (plan in realm.where(Plan::class.java).findAll()) {
                scheduling(plan)
            }
        }
    }

    @Throws(Exception::class)
    fun scheduling(planId: String) {
        // The plan is copied out of Realm before the instance closes, so the later scheduling
        // works on a detached object. An invalid plan throws instead.
        val plan = Realm.getDefaultInstance().use { realm ->
            val plan = PlanApi.get(realm, planId)
            if (!plan.isValid) throw Exception("Item invalid")
            realm.copyFromRealm(plan)
        }
        scheduling(plan)
    }

    fun scheduling(plan: Plan) {
        // Without exact-alarm permission nothing is set or cancelled, so any existing alarm stays.
        if (!canScheduleExactAlarms()) return

        val pattern = PlanApi.firstPattern(plan)

        if (pattern == null) {
            cancel(plan.id)
            return
        }

        // If Analyzer.first returns null, the current alarm is neither replaced nor cancelled.
        val time = Analyzer.first(Analyzer.parse(pattern.rule)) ?: return
        set(plan.id, pattern.id, time, plan.energySaving)
    }

    /**
     * Before Android 12 this is always true.
     */
    fun canScheduleExactAlarms(): Boolean =
        Build.VERSION.SDK_INT < Build.VERSION_CODES.S || getAlarmManager().canScheduleExactAlarms()

    private fun getIntent(id: String): Intent {
        val intent = Intent(Application.applicationContext, AlarmReceiver::class.java)
        // The type keeps each plan's PendingIntent distinct
        intent.type = id
        return intent
    }

    private fun getPendingIntent(intent: Intent): PendingIntent {
        var flags = PendingIntent.FLAG_UPDATE_CURRENT
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) flags = flags or PendingIntent.FLAG_IMMUTABLE
        // The request code is always 0, so plans are told apart only by the intent's type.
        return PendingIntent.getBroadcast(Application.applicationContext, 0, intent, flags)
    }

    private fun getAlarmManager(): AlarmManager = Application.applicationContext.getSystemService(Context.ALARM_SERVICE) as AlarmManager
}
