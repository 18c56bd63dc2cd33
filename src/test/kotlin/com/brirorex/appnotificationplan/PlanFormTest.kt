/*
 * Checks the plan form under Robolectric. The tests add a plan by choosing an app and a weekly
 * pattern. They edit a plan, keeping input across recreation, and delete it with undo. They also
 * check that each pattern row's switch stays with its own pattern after rows are rebound. Results
 * are read back from Realm through PlanApi or TestData.stored, so they check what was saved and
 * not only what the form shows. The app and pattern dialogs are child fragments of
 * PlanFormFragment and are found through its childFragmentManager.
 */
package com.brirorex.appnotificationplan

import android.app.AlarmManager
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.os.Looper
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ListView
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import androidx.recyclerview.widget.RecyclerView
import com.brirorex.appnotificationplan.activity.MainActivity
import com.brirorex.appnotificationplan.activity.PlanFormActivity
import com.brirorex.appnotificationplan.api.PlanApi
import com.brirorex.appnotificationplan.fragment.AppSelectDialogFragment
import com.brirorex.appnotificationplan.fragment.PatternDialogFragment
import com.brirorex.appnotificationplan.fragment.PlanFormFragment
import com.brirorex.appnotificationplan.lib.Dispatcher
import io.realm.Realm
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PlanFormTest {
    @Before
    fun setUp() = TestApps.setUpDevice()

    @Test
    fun addPlanThroughTheForm() {
        Robolectric.buildActivity(MainActivity::class.java).setup().use { main ->
            TestApps.settle(600)
            main.get().findViewById<android.view.View>(R.id.fb_add_plan).performClick()
            // The intent the add button started is fed into a new PlanFormActivity, as the system
            // would do.
            val intent = shadowOf(main.get()).nextStartedActivity
            Robolectric.buildActivity(PlanFormActivity::class.java, intent).setup().use { form ->
                val fragment = form.get().supportFragmentManager.fragments.first() as PlanFormFragment
                // The form is used only after its progress view is hidden, that is, after it has
                // loaded.
                TestApps.waitUntil { form.get().findViewById<android.view.View>(R.id.progress).visibility != android.view.View.VISIBLE }

                form.get().findViewById<android.view.View>(R.id.ll_app).performClick()
                // The app picker appears as a child fragment of the form fragment.
                TestApps.waitUntil { fragment.childFragmentManager.fragments.isNotEmpty() }
                val appDialog = (fragment.childFragmentManager.fragments.first() as DialogFragment).dialog!!
                val list = appDialog.findViewById<ListView>(R.id.lv_apps)
                // The device's launcher apps and this app itself
                TestApps.waitUntil { list.adapter?.count == 4 }
                // Of the four entries the filter keeps two, with Maps at position 1.
                appDialog.findViewById<EditText>(R.id.te_filter_text).setText("Ma")
                TestApps.waitUntil { list.adapter.count == 2 }
                assertEquals("Maps", list.adapter.getItem(1).toString())
                // A null view is enough for performItemClick; the form then shows the chosen app's
                // name.
                list.performItemClick(null, 1, 0)
                TestApps.waitUntil { fragment.mAppName.text == "Maps" }

                form.get().findViewById<android.view.View>(R.id.bt_add_pattern).performClick()
                TestApps.waitUntil { fragment.childFragmentManager.fragments.any { it is PatternDialogFragment } }
                val patternDialog = (fragment.childFragmentManager.fragments.first { it is PatternDialogFragment } as DialogFragment).dialog as AlertDialog
                // OK starts disabled and is enabled once minute, hour and a weekday are set.
                assertFalse(patternDialog.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled)
                patternDialog.findViewById<EditText>(R.id.te_minute).setText("30")
                patternDialog.findViewById<EditText>(R.id.te_hour).setText("9")
                patternDialog.findViewById<CheckBox>(R.id.cb_day_of_the_week_monday).performClick()
                // The summary text follows the inputs as they change.
                assertEquals("Every Monday at 09:30", patternDialog.findViewById<TextView>(R.id.tv_pattern_translate).text.toString())
                assertTrue(patternDialog.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled)
                patternDialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
                // Confirming adds one row to the pattern list.
                TestApps.waitUntil { form.get().findViewById<RecyclerView>(R.id.rv_pattern).adapter!!.itemCount == 1 }

                form.get().findViewById<EditText>(R.id.te_notification_text).setText("Check the route")
                // Save stores the plan and then finishes the form.
                shadowOf(form.get()).clickMenuItem(R.id.save)
                TestApps.waitUntil { form.get().isFinishing }
            }
            val plan = Realm.getDefaultInstance().use { realm -> realm.copyFromRealm(PlanApi.list(realm)).single() }
            assertEquals("com.example.maps", plan.packageName)
            assertEquals("Check the route", plan.label)
            // Minute 30 and hour 9 fill the first two fields, and the Monday box gives 2 in the
            // fifth.
            assertEquals("30 9 * * 2 0", plan.patterns.single().rule)
            val alarmManager = RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE) as AlarmManager
            // Saving also schedules an alarm for the new plan.
            assertNotNull(shadowOf(alarmManager).peekNextScheduledAlarm())
            val list = main.get().findViewById<RecyclerView>(R.id.rv_plans)
            TestApps.waitUntil { list.findViewHolderForAdapterPosition(0)?.itemView?.findViewById<TextView>(R.id.tv_label)?.text == "Check the route" }
            val next = list.findViewHolderForAdapterPosition(0)!!.itemView.findViewById<TextView>(R.id.tv_next_notification_text).text
            // Only the end of the next time is checked, and it must match the sole pattern's
            // 09:30.
            assertTrue(next.toString(), next.endsWith("09:30"))
        }
    }

    @Test
    fun editKeepsInputAcrossRecreationAndDeleteGoesToTheTrashWithUndo() {
        val id = TestData.plan("com.example.mail", "Read the mail", "0 8 * * * 0")
        Robolectric.buildActivity(MainActivity::class.java).setup().use { main ->
            val list = main.get().findViewById<RecyclerView>(R.id.rv_plans)
            TestApps.waitUntil { list.findViewHolderForAdapterPosition(0) != null }
            // A click on the card container starts the form with the plan's id.
            list.findViewHolderForAdapterPosition(0)!!.itemView.findViewById<android.view.View>(R.id.cv_container).performClick()
            val intent = shadowOf(main.get()).nextStartedActivity
            assertEquals(id, intent.getStringExtra("id"))
            Robolectric.buildActivity(PlanFormActivity::class.java, intent).setup().use { form ->
                TestApps.waitUntil { form.get().findViewById<EditText>(R.id.te_notification_text).text.toString() == "Read the mail" }
                assertEquals("Mail", form.get().findViewById<TextView>(R.id.tv_app_name).text)
                form.get().findViewById<EditText>(R.id.te_notification_text).setText("Answer the mail")
                // The edited text must survive destroy and rebuild instead of being reloaded from
                // storage.
                form.recreate()
                TestApps.settle(500)
                assertEquals("Answer the mail", form.get().findViewById<EditText>(R.id.te_notification_text).text.toString())
                // Delete in the form removes the plan from PlanApi.list and finishes the form.
                shadowOf(form.get()).clickMenuItem(R.id.delete)
                TestApps.waitUntil { form.get().isFinishing }
            }
            assertTrue(Realm.getDefaultInstance().use { PlanApi.list(it).isEmpty() })
            // The main screen then offers Undo in a snackbar.
            val snackbar = TestData.snackbarAction(main.get())
            assertEquals("Undo", snackbar.text)
            snackbar.performClick()
            // Undo brings the plan back into the list.
            TestApps.waitUntil { Realm.getDefaultInstance().use { PlanApi.list(it).size == 1 } }
        }
    }

    @Test
    fun rowSwitchesKeepTheirOwnPattern() {
        val id = TestData.plan("com.example.mail", "Read the mail", "0 8 * * * 0", "0 9 * * * 0")
        val intent = Intent(RuntimeEnvironment.getApplication(), PlanFormActivity::class.java).putExtra("id", id)
        Robolectric.buildActivity(PlanFormActivity::class.java, intent).setup().use { form ->
            val rows = form.get().findViewById<RecyclerView>(R.id.rv_pattern)
            TestApps.waitUntil { rows.findViewHolderForAdapterPosition(1) != null }
            // Only the first pattern's row is switched off.
            rows.findViewHolderForAdapterPosition(0)!!.itemView.findViewById<android.view.View>(R.id.sw_enabled).performClick()
            // The minute rebinds the rows; a pattern added next gets a holder that showed another one.
            Dispatcher.dispatch(this, Dispatcher.Action.CHANGE, Dispatcher.Category.MINUTE)
            // Idling for a second lets the rebinding posted by the minute change run.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
            form.get().findViewById<android.view.View>(R.id.bt_add_pattern).performClick()
            val fragment = form.get().supportFragmentManager.fragments.first() as PlanFormFragment
            TestApps.waitUntil { fragment.childFragmentManager.fragments.any { it is PatternDialogFragment } }
            val patternDialog = (fragment.childFragmentManager.fragments.first { it is PatternDialogFragment } as DialogFragment).dialog as AlertDialog
            // Setting just the hour is enough to confirm the new pattern here.
            patternDialog.findViewById<EditText>(R.id.te_hour).setText("10")
            patternDialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
            TestApps.waitUntil { rows.adapter!!.itemCount == 3 }
            shadowOf(form.get()).clickMenuItem(R.id.save)
            TestApps.waitUntil { form.get().isFinishing }
        }
        // The first pattern stays off; the second and the new third one, shown on a reused holder,
        // stay on.
        assertEquals(listOf(false, true, true), TestData.stored(id).patterns.map { it.enabled })
    }
}
