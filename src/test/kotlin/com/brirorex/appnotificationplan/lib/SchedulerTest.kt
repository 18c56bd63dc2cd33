/*
 * Checks through Robolectric's shadow AlarmManager how a stored plan's alarm is set. Storing a
 * plan with TestData.plan already schedules it, and the intent carries the plan and pattern ids.
 * Energy saving swaps the alarm clock for another exact alarm. A disabled plan cancels the alarm,
 * and without exact alarm permission nothing is set.
 */
package com.brirorex.appnotificationplan.lib

import android.app.AlarmManager
import android.content.Context
import com.brirorex.appnotificationplan.TestData
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlarmManager

@RunWith(RobolectricTestRunner::class)
class SchedulerTest {
    private val alarmManager get() = RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE) as AlarmManager

    @Test
    fun alarmIsSetForTheFirstPatternAndCancelledWhenThereIsNone() {
        ShadowAlarmManager.setCanScheduleExactAlarms(true)
        // Two hours after the current hour, wrapped past midnight by % 24: at hour 23 it gives 1.
        val later = (java.util.Calendar.getInstance().get(java.util.Calendar.HOUR_OF_DAY) + 2) % 24
        val id = TestData.plan("com.example.mail", "Mail", "30 $later * * * 0", "0 * * * * 0")
        val plan = TestData.stored(id)
        val alarm = shadowOf(alarmManager).peekNextScheduledAlarm()!!
        // The second rule's first time is the alarm's time, so the intent below must carry
        // patterns[1]'s id.
        assertEquals(Analyzer.first(Analyzer.parse("0 * * * * 0"))!!.time, alarm.triggerAtTime)
        val intent = shadowOf(alarm.operation).savedIntent
        assertEquals(id, intent.getStringExtra("planId"))
        assertEquals(plan.patterns[1].id, intent.getStringExtra("patternId"))
        // Without energy saving the alarm is an alarm clock; with it, an exact alarm allowed while idle.
        assertNotNull(alarmManager.nextAlarmClock)
        plan.energySaving = true
        Scheduler.scheduling(plan)
        assertNull(alarmManager.nextAlarmClock)
        assertNotNull(shadowOf(alarmManager).peekNextScheduledAlarm())

        // A disabled plan leaves no alarm at all, so scheduling also cancels the one set before.
        plan.enabled = false
        Scheduler.scheduling(plan)
        assertNull(shadowOf(alarmManager).peekNextScheduledAlarm())
    }

    @Test
    fun nothingIsScheduledWithoutExactAlarmPermission() {
        // Set before the plan is stored, because storing it through TestData.plan is what
        // schedules it.
        ShadowAlarmManager.setCanScheduleExactAlarms(false)
        TestData.plan("com.example.mail", "Mail", "0 * * * * 0")
        assertNull(shadowOf(alarmManager).peekNextScheduledAlarm())
    }
}
