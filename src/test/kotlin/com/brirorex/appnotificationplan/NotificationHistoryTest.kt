/*
 * Checks the notification history screen under Robolectric. Each test writes Notification rows
 * straight into Realm, opens the screen from the drawer and then checks three things: the list,
 * the stored row count, and the activity title, which turns into the selected count in selection
 * mode. The tests cover opening an app or its plan from a row, deleting with undo, deleting
 * everything, refreshing, and making sure a tap toggles only its own row.
 */
package com.brirorex.appnotificationplan

import android.os.Looper
import android.view.MotionEvent
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.brirorex.appnotificationplan.activity.MainActivity
import com.brirorex.appnotificationplan.api.NotificationApi
import com.brirorex.appnotificationplan.model.Notification
import io.realm.Realm
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class NotificationHistoryTest {
    @Before
    fun setUp() = TestApps.setUpDevice()

    private fun save(packageName: String, label: String, planId: String = "plan"): Int {
        // Keeps consecutive saves apart in time, so their newest-first order on screen is stable.
        Thread.sleep(5)
        return Realm.getDefaultInstance().use { realm ->
            NotificationApi.save(realm, Notification().also {
                it.planId = planId
                it.packageName = packageName
                it.title = packageName
                it.label = label
            })
        }
    }

    /**
     * Counts stored notifications from a fresh Realm, independent of what the list shows.
     */
    private fun count() = Realm.getDefaultInstance().use { NotificationApi.list(it).size }

    @Test
    fun historyOpensAppsAndDeletesWithUndo() {
        // Saved oldest first; the list shows them in reverse, with Newest at position 0.
        save("com.example.maps", "Older")
        // A click on this row ends in an EDIT intent for its plan rather than opening an app, as
        // checked below.
        save("com.example.gone", "Gone", planId = "gone-plan")
        save("com.example.mail", "Newest")
        Robolectric.buildActivity(MainActivity::class.java).setup().use { main ->
            val activity = main.get()
            TestApps.openFromDrawer(activity, R.id.notification_history)
            assertEquals("Notification history", activity.title)
            val list = activity.findViewById<RecyclerView>(R.id.lv_notification_histories)
            fun row(position: Int): View {
                TestApps.waitUntil { list.findViewHolderForAdapterPosition(position) != null }
                return list.findViewHolderForAdapterPosition(position)!!.itemView
            }
            TestApps.waitUntil { list.adapter!!.itemCount == 3 }
            assertEquals(listOf("Newest", "Gone", "Older"), (0..2).map { row(it).findViewById<TextView>(R.id.tv_label).text })

            row(0).performClick()
            // A click on a row opens the app whose package the notification carries.
            assertEquals("com.example.mail", shadowOf(activity).nextStartedActivity.`package`)
            row(1).performClick()
            val edit = shadowOf(activity).nextStartedActivity
            assertEquals("EDIT", edit.action)
            assertEquals("gone-plan", edit.getStringExtra("planId"))

            // A long click starts selection mode with one row, and the title becomes the count.
            row(2).performLongClick()
            assertEquals("1", activity.title)
            shadowOf(activity).clickMenuItem(R.id.delete)
            // After the delete, selection mode ends and the usual title returns.
            TestApps.waitUntil { count() == 2 && activity.title == "Notification history" }
            // Undo restores the deleted row both in storage and in the list.
            TestData.snackbarAction(activity).performClick()
            TestApps.waitUntil { count() == 3 && list.adapter!!.itemCount == 3 }

            // Deleting everything empties storage and the list, after which the empty state shows.
            shadowOf(activity).clickMenuItem(R.id.delete_all)
            TestApps.waitUntil { count() == 0 && list.adapter!!.itemCount == 0 }
            TestApps.waitUntil { activity.findViewById<View>(R.id.vw_empty_state).visibility == View.VISIBLE }

            save("com.example.maps", "New")
            // The refresh menu reloads from storage and picks up the row saved after the list was
            // emptied.
            shadowOf(activity).clickMenuItem(R.id.refresh)
            TestApps.waitUntil { list.adapter!!.itemCount == 1 }
            save("com.example.maps", "Newer")
            val refresh = activity.findViewById<SwipeRefreshLayout>(R.id.sl_refresh)
            // The private listener is read by reflection and called directly because no pull
            // gesture is performed.
            val listener = SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }.get(refresh) as SwipeRefreshLayout.OnRefreshListener
            listener.onRefresh()
            TestApps.waitUntil { list.adapter!!.itemCount == 2 }
        }
    }

    /** A finger's tap on the row: down, then up. */
    private fun tap(row: View) {
        // A down at time 0 and an up at 50 ms at the same point form one tap; idling the main
        // looper then runs the click it posts.
        row.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1f, 1f, 0))
        row.dispatchTouchEvent(MotionEvent.obtain(0, 50, MotionEvent.ACTION_UP, 1f, 1f, 0))
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun aTapTogglesItsRowOnceAndTheSelectionHoldsOnlyTheChosenRows() {
        // Twelve rows make select_all yield a count of 12.
        repeat(12) { save("com.example.maps", "Row $it") }
        Robolectric.buildActivity(MainActivity::class.java).setup().use { main ->
            val activity = main.get()
            TestApps.openFromDrawer(activity, R.id.notification_history)
            val list = activity.findViewById<RecyclerView>(R.id.lv_notification_histories)
            fun row(position: Int): View {
                TestApps.waitUntil { list.findViewHolderForAdapterPosition(position) != null }
                return list.findViewHolderForAdapterPosition(position)!!.itemView
            }
            // Every row selected, then selection mode left: a new selection starts empty.
            shadowOf(activity).clickMenuItem(R.id.delete_collectively)
            shadowOf(activity).clickMenuItem(R.id.select_all)
            assertEquals("12", activity.title)
            // Back leaves selection mode, which clears the whole selection.
            activity.onBackPressed()
            assertEquals("Notification history", activity.title)
            // A new long click selects only this row, so the count is 1, not 13.
            row(0).performLongClick()
            assertEquals("1", activity.title)
            // A real touch sequence, not performClick, goes through the row's own touch handling
            // and must toggle it exactly once.
            tap(row(1))
            assertTrue(row(1).isActivated)
            assertEquals("2", activity.title)
            shadowOf(activity).clickMenuItem(R.id.delete)
            TestApps.waitUntil { activity.title == "Notification history" }
            // Only the two chosen rows are deleted: 12 - 2 = 10.
            assertEquals(10, count())
        }
    }
}
