/*
 * Drives the plan alarm path under Robolectric. Each test stores a plan through TestData, which
 * schedules an alarm, then sends that alarm's pending intent and checks what the receiver leaves
 * behind: a posted notification, a history row and a fresh alarm. Every test starts from
 * TestApps.setUpDevice, which installs the fake launcher apps and clears cached app state. Most
 * checks go through TestApps.waitUntil, because the receiver's results arrive only after the main
 * looper has run.
 */
package com.brirorex.appnotificationplan

import android.app.AlarmManager
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.view.View
import com.brirorex.appnotificationplan.activity.MainActivity
import com.brirorex.appnotificationplan.activity.PlanFormActivity
import com.brirorex.appnotificationplan.api.NotificationApi
import com.brirorex.appnotificationplan.model.Notification
import io.realm.Realm
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ReceiverTest {
    /**
     * Getters, so that each access looks the service up again from the running application.
     */
    private val app get() = RuntimeEnvironment.getApplication()
    private val alarmManager get() = app.getSystemService(Context.ALARM_SERVICE) as AlarmManager
    private val notificationManager get() = app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

    @Before
    fun setUp() = TestApps.setUpDevice()

    /** The plan's alarm goes off: it is no longer pending when it reaches the receiver. */
    private fun fireNextAlarm() {
        // The double !! makes the test fail at once if saving the plan scheduled no alarm.
        val alarm = shadowOf(alarmManager).peekNextScheduledAlarm()!!.operation!!
        // Cancelling before sending means any alarm seen afterwards must have been scheduled by
        // the receiver itself.
        alarmManager.cancel(alarm)
        alarm.send()
    }

    /**
     * Copies the rows out before the Realm instance closes, since managed objects cannot be read
     * after close.
     */
    private fun history(): List<Notification> = Realm.getDefaultInstance().use { it.copyFromRealm(NotificationApi.list(it)) }

    @Test
    fun alarmPostsTheNotificationSavesHistoryAndSetsTheNextAlarm() {
        // "0 * * * * 0" fires at minute 0 of every hour, and "com.example.maps" is an installed
        // launcher app labelled "Maps", which becomes the notification title.
        val planId = TestData.plan("com.example.maps", "Plan the route", "0 * * * * 0")
        Robolectric.buildActivity(MainActivity::class.java).setup().use { main ->
            TestApps.openFromDrawer(main.get(), R.id.notification_history)
            fireNextAlarm()
            // One stored history row is the sign that the receiver has finished.
            TestApps.waitUntil { history().size == 1 }

            val posted = shadowOf(notificationManager).allNotifications.single()
            assertEquals("Maps", shadowOf(posted).contentTitle)
            assertEquals("Plan the route", shadowOf(posted).contentText)
            assertEquals("com.example.maps", shadowOf(posted.contentIntent).savedIntent.`package`)
            val row = history().single()
            assertEquals(planId, row.planId)
            assertEquals(Notification.ACTION_NONE, row.action)
            // The fired alarm was cancelled, so a pending alarm here proves the receiver set the
            // next one.
            assertNotNull(shadowOf(alarmManager).peekNextScheduledAlarm())
            TestApps.waitUntil { main.get().findViewById<View>(R.id.bt_reload).visibility == View.VISIBLE }
            main.get().findViewById<View>(R.id.bt_reload).performClick()
            TestApps.waitUntil { main.get().findViewById<androidx.recyclerview.widget.RecyclerView>(R.id.lv_notification_histories).adapter!!.itemCount == 1 }
        }
    }

    @Test
    fun alarmForAnAppNotInstalledPostsANotificationThatOpensTheForm() {
        // "org.example.removed" is not among the apps setUpDevice installs, so the test expects
        // the notification to open the plan form, with action "EDIT" and the plan id, instead of
        // launching the app.
        val planId = TestData.plan("org.example.removed", "Check the weather", "35 * * * * 0")
        fireNextAlarm()
        TestApps.waitUntil { history().size == 1 }

        assertEquals(planId, history().single().planId)
        val open = shadowOf(shadowOf(notificationManager).allNotifications.single().contentIntent).savedIntent
        assertEquals("EDIT", open.action)
        assertEquals(planId, open.getStringExtra("planId"))
        // Waits instead of asserting at once, because the next alarm may be set after the history
        // row appears.
        TestApps.waitUntil { shadowOf(alarmManager).peekNextScheduledAlarm() != null }
    }

    @Test
    fun editActionOpensTheFormAndDismissMarksTheRowDeleted() {
        val planId = TestData.plan("com.example.maps", "Plan the route", "0 * * * * 0")
        // Sends without cancelling, unlike fireNextAlarm; this test checks the notification's
        // actions, not rescheduling.
        shadowOf(alarmManager).peekNextScheduledAlarm()!!.operation!!.send()
        TestApps.waitUntil { history().size == 1 }
        val posted = shadowOf(notificationManager).allNotifications.single()

        // The Edit action's intent, given to MainActivity, must start PlanFormActivity with the
        // plan id under the extra "id".
        val edit = shadowOf(posted.actions.single().actionIntent).savedIntent
        assertEquals("Edit", posted.actions.single().title)
        Robolectric.buildActivity(MainActivity::class.java, edit).setup().use { main ->
            val form = shadowOf(main.get()).nextStartedActivity
            assertEquals(PlanFormActivity::class.java.name, form.component!!.className)
            assertEquals(planId, form.getStringExtra("id"))
        }

        // Dismissing the notification sends its delete intent; the history row is kept and marked
        // with ACTION_DELETE and an operatedAt time.
        posted.deleteIntent.send()
        TestApps.waitUntil { history().single().action == Notification.ACTION_DELETE }
        assertNotNull(history().single().operatedAt)
    }

    @Test
    fun exactAlarmPermissionGrantedClosesTheAlertAndSchedulesEveryPlan() {
        // With exact alarms refused, saving the plan schedules nothing and MainActivity shows the
        // permission alert.
        TestApps.setUpDevice(exactAlarms = false)
        TestData.plan("com.example.mail", "Mail", "0 8 * * * 0")
        Robolectric.buildActivity(MainActivity::class.java).setup().use { main ->
            TestApps.settle(300)
            assertNotNull(main.get().supportFragmentManager.findFragmentByTag("com.brirorex.appnotificationplan.fragment.PermissionAlertDialogFragment"))
            assertEquals(null, shadowOf(alarmManager).peekNextScheduledAlarm())
            TestApps.setUpDevice(exactAlarms = true)
            // The broadcast is limited to this package; on it the app should schedule every stored
            // plan and close the alert.
            app.sendBroadcast(Intent(AlarmManager.ACTION_SCHEDULE_EXACT_ALARM_PERMISSION_STATE_CHANGED).setPackage(app.packageName))
            TestApps.settle(300)
            assertNotNull(shadowOf(alarmManager).peekNextScheduledAlarm())
            assertEquals(null, main.get().supportFragmentManager.findFragmentByTag("com.brirorex.appnotificationplan.fragment.PermissionAlertDialogFragment"))
        }
    }
}
