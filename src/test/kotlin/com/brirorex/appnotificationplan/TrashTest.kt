/*
 * Checks each way the trash screen handles a plan. Five plans are stored and moved to the trash,
 * each labelled after the route that will handle it: the card menu's restore and delete items, a
 * swipe, a long-press selection with delete-selected, and delete-all. After each step the test
 * checks Realm directly. Cards are found by label, so the steps do not depend on list order. At
 * the end only the restored plan remains, and the trash shows its empty state.
 */
package com.brirorex.appnotificationplan

import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView
import com.brirorex.appnotificationplan.activity.MainActivity
import com.brirorex.appnotificationplan.api.PlanApi
import io.realm.Realm
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

@RunWith(RobolectricTestRunner::class)
class TrashTest {
    @Before
    fun setUp() = TestApps.setUpDevice()

    /**
     * Queries Realm by id without regard to logical deletion, so it separates a plan deleted for
     * good from one that is only in the trash.
     */
    private fun exists(id: String) = Realm.getDefaultInstance().use { realm -> realm.where(com.brirorex.appnotificationplan.model.Plan::class.java).equalTo("id", id).findFirst() != null }

    @Test
    fun restoreAndDeleteForGood() {
        val ids = listOf("Restore", "Menu", "Swipe", "Hold", "All").associateWith { label ->
            TestData.plan("com.example.mail", label, "0 8 * * * 0").also { id -> Realm.getDefaultInstance().use { PlanApi.logicalDelete(it, id) } }
        }
        Robolectric.buildActivity(MainActivity::class.java).setup().use { main ->
            val activity = main.get()
            TestApps.openFromDrawer(activity, R.id.trash)
            assertEquals("Trash", activity.title)
            val list = activity.findViewById<RecyclerView>(R.id.rv_plans)
            // Polls until a bound view holder shows the label; only attached holders are found, so
            // the card must be laid out.
            fun card(label: String): RecyclerView.ViewHolder {
                lateinit var holder: RecyclerView.ViewHolder
                TestApps.waitUntil {
                    (0 until list.adapter!!.itemCount).mapNotNull { list.findViewHolderForAdapterPosition(it) }
                        .firstOrNull { it.itemView.findViewById<TextView>(R.id.tv_label)?.text == label }?.also { holder = it } != null
                }
                return holder
            }
            fun menu(label: String, item: Int) {
                card(label).itemView.findViewById<View>(R.id.ib_more).performClick()
                // Menu items are picked by position: the waits below show that 0 restores and 1
                // deletes for good.
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item)
            }

            menu("Restore", 0)
            TestApps.waitUntil { TestData.stored(ids.getValue("Restore")).logicalDeletedAt == null }
            menu("Menu", 1)
            TestApps.waitUntil { !exists(ids.getValue("Menu")) }

            // Calls the callback as the item touch helper would after a swipe; a right swipe is
            // expected to delete the plan for good.
            TestData.touchCallback(activity).onSwiped(card("Swipe"), ItemTouchHelper.RIGHT)
            TestApps.waitUntil { !exists(ids.getValue("Swipe")) }

            card("Hold").itemView.findViewById<View>(R.id.cv_container).performLongClick()
            // A long press starts selection mode, and the title then shows the number of selected
            // cards.
            assertEquals("1", activity.title)
            shadowOf(activity).clickMenuItem(R.id.delete_selected_items)
            TestApps.waitUntil { !exists(ids.getValue("Hold")) }

            // Waiting for this card ensures the list has loaded before delete_all is picked.
            card("All")
            shadowOf(activity).clickMenuItem(R.id.delete_all)
            TestApps.waitUntil { !exists(ids.getValue("All")) }
            // Delete-all removed only the trashed plans; the restored plan is still stored and out
            // of the trash.
            assertNull(TestData.stored(ids.getValue("Restore")).logicalDeletedAt)
            TestApps.waitUntil { activity.findViewById<View>(R.id.vw_empty_state).visibility == View.VISIBLE }
            assertEquals("The trash is empty.", activity.findViewById<TextView>(R.id.tv_empty_state).text)
        }
    }
}
