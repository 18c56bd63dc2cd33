/*
 * Checks the plan list on the main screen under Robolectric. The tests cover card and pattern
 * switches, expand and collapse, the next time refreshed on a minute change, and drag to reorder.
 * They also cover swipe to trash with undo, selection mode actions, and next times after
 * scrolling. start opens MainActivity and waits until the first count cards are bound before
 * running the test body. After each save the tests wait for synced, so the next step starts from
 * stored values. Drags and swipes go through TestData.touchCallback rather than real motion
 * events.
 */
package com.brirorex.appnotificationplan

import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView
import com.brirorex.appnotificationplan.activity.MainActivity
import com.brirorex.appnotificationplan.fragment.PlanListFragment
import com.brirorex.appnotificationplan.lib.Dispatcher
import java.util.Date
import net.cachapa.expandablelayout.ExpandableLayout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

@RunWith(RobolectricTestRunner::class)
class PlanListTest {
    @Before
    fun setUp() = TestApps.setUpDevice()

    /**
     * count is how many leading positions must have a bound card; the twenty-plan test asks only
     * for the first one.
     */
    private fun start(count: Int, test: (MainActivity, RecyclerView) -> Unit) {
        Robolectric.buildActivity(MainActivity::class.java).setup().use { main: ActivityController<MainActivity> ->
            val list = main.get().findViewById<RecyclerView>(R.id.rv_plans)
            // Every position below count is bound before the body runs, so card lookups there do
            // not hit the non-null assertion.
            TestApps.waitUntil { (0 until count).all { list.findViewHolderForAdapterPosition(it) != null } }
            test(main.get(), list)
        }
    }

    /** The saves' results are back in the list, so the next action starts from the stored plans. */
    private fun synced(activity: MainActivity) =
        (activity.activeFragment as PlanListFragment).mAdapter.items.all { it.updatedAt == TestData.stored(it.id).updatedAt }

    /**
     * Throws if the position has no bound holder.
     */
    private fun card(list: RecyclerView, position: Int): View = list.findViewHolderForAdapterPosition(position)!!.itemView

    @Test
    fun cardSwitchesExpandAndMinuteRefreshAreSaved() {
        val id = TestData.plan("com.example.mail", "Mail", "0 8 * * * 0", "30 18 * * * 0")
        start(1) { activity, list ->
            val card = card(list, 0)
            val next = card.findViewById<TextView>(R.id.tv_next_notification_text)
            // Switching the plan off saves it and clears its next time text.
            card.findViewById<View>(R.id.sw_enabled).performClick()
            TestApps.waitUntil { !TestData.stored(id).enabled && next.text == "No notifications planned" }

            // Child 1 of the pattern layout is the second pattern's row, matching patterns[1]
            // below.
            val patternRow = card.findViewById<LinearLayout>(R.id.ll_pattern).getChildAt(1)
            patternRow.findViewById<View>(R.id.sw_enabled).performClick()
            TestApps.waitUntil { !TestData.stored(id).patterns[1].enabled && synced(activity) }
            // Only the toggled pattern changed.
            assertTrue(TestData.stored(id).patterns[0].enabled)

            // Expanding is saved on the plan as well as shown on the card.
            card.findViewById<View>(R.id.ib_expand).performClick()
            TestApps.waitUntil { TestData.stored(id).expanded }
            assertTrue(card.findViewById<ExpandableLayout>(R.id.el_pattern).isExpanded)
            // The collapse and expand menu items change both the stored flag and the card's
            // layout.
            shadowOf(activity).clickMenuItem(R.id.collapse)
            TestApps.waitUntil { !TestData.stored(id).expanded && synced(activity) }
            assertFalse(card.findViewById<ExpandableLayout>(R.id.el_pattern).isExpanded)
            shadowOf(activity).clickMenuItem(R.id.expand)
            TestApps.waitUntil { TestData.stored(id).expanded && synced(activity) }

            card.findViewById<View>(R.id.sw_enabled).performClick()
            // Once the plan is back on, the next time comes from the 08:00 pattern because the
            // 18:30 one is still off.
            TestApps.waitUntil { TestData.stored(id).enabled && next.text.endsWith("08:00") }
            // A stale next time is worked out again on the minute change.
            val fragment = activity.activeFragment as PlanListFragment
            // first is set to the epoch, so the shown text becomes a 1970 date.
            fragment.mAdapter.items[0].first = Date(0)
            fragment.mAdapter.setDataOfNextNotification(fragment.mAdapter.items[0])
            assertTrue(next.text.startsWith("1970"))
            Dispatcher.dispatch(this, Dispatcher.Action.CHANGE, Dispatcher.Category.MINUTE)
            // Checked right after the dispatch with no looper idle, so the refresh must run
            // synchronously.
            assertTrue(next.text.toString(), next.text.endsWith("08:00"))
        }
    }

    @Test
    fun dragReordersAndSwipeMovesToTheTrashWithUndo() {
        // The order values fix the starting positions: first at 0, second at 1.
        val first = TestData.plan("com.example.mail", "First", "0 8 * * * 0", order = 0)
        val second = TestData.plan("com.example.maps", "Second", "0 9 * * * 0", order = 1)
        start(2) { activity, list ->
            val callback = TestData.touchCallback(activity)
            // A move from position 0 to 1 swaps the two plans, and both stored orders change.
            callback.onMoved(list, list.findViewHolderForAdapterPosition(0)!!, 0, list.findViewHolderForAdapterPosition(1)!!, 1, 0, 0)
            TestApps.waitUntil { TestData.stored(first).order == 1 && TestData.stored(second).order == 0 && synced(activity) }

            // After the swap, position 0 holds second, so a left swipe marks second with
            // logicalDeletedAt.
            callback.onSwiped(list.findViewHolderForAdapterPosition(0)!!, ItemTouchHelper.LEFT)
            TestApps.waitUntil { TestData.stored(second).logicalDeletedAt != null }
            TestData.snackbarAction(activity).performClick()
            // Undo clears logicalDeletedAt again.
            TestApps.waitUntil { TestData.stored(second).logicalDeletedAt == null }
        }
    }

    @Test
    fun selectionModeActsOnTheSelectedPlans() {
        val ids = listOf("Mail", "Maps", "Video").mapIndexed { i, label ->
            TestData.plan("com.example.${label.lowercase()}", label, "0 8 * * * 0", order = i)
        }
        start(3) { activity, list ->
            // Holding a card without moving it selects it.
            val callback = TestData.touchCallback(activity)
            // Position 1 is Maps, so ids[1] is the plan that gets selected.
            callback.onSelectedChanged(list.findViewHolderForAdapterPosition(1), ItemTouchHelper.ACTION_STATE_DRAG)
            callback.onSelectedChanged(null, ItemTouchHelper.ACTION_STATE_IDLE)
            assertEquals("1", activity.title)
            // Only the selected plan is disabled, and selection mode ends, restoring the title.
            shadowOf(activity).clickMenuItem(R.id.disable_selected_items)
            TestApps.waitUntil { !TestData.stored(ids[1]).enabled && synced(activity) }
            assertTrue(TestData.stored(ids[0]).enabled && TestData.stored(ids[2]).enabled)
            assertEquals("Notification plans", activity.title)

            // disable_all and enable_all act on every plan, with no selection involved.
            shadowOf(activity).clickMenuItem(R.id.disable_all)
            TestApps.waitUntil { ids.none { TestData.stored(it).enabled } && synced(activity) }
            shadowOf(activity).clickMenuItem(R.id.enable_all)
            TestApps.waitUntil { ids.all { TestData.stored(it).enabled } && synced(activity) }

            shadowOf(activity).clickMenuItem(R.id.select)
            // In selection mode a click on a card selects it, and its inner container shows as
            // activated.
            card(list, 0).findViewById<View>(R.id.cv_container).performClick()
            assertEquals("1", activity.title)
            assertTrue(card(list, 0).findViewById<View>(R.id.rl_container).isActivated)
            shadowOf(activity).clickMenuItem(R.id.select_all)
            assertEquals("3", activity.title)
            // clear_all keeps selection mode but selects nothing, so the title shows 0.
            shadowOf(activity).clickMenuItem(R.id.clear_all)
            assertEquals("0", activity.title)
            shadowOf(activity).clickMenuItem(R.id.select_all)
            shadowOf(activity).clickMenuItem(R.id.delete_selected_items)
            // Deleting all three only marks them with logicalDeletedAt, and a snackbar offers a
            // way back.
            TestApps.waitUntil { ids.all { TestData.stored(it).logicalDeletedAt != null } }
            assertNotNull(TestData.snackbarAction(activity))
        }
    }

    @Test
    fun scrolledCardsShowTheirOwnNextTime() {
        (0 until 20).forEach { TestData.plan("com.example.mail", "Plan $it", "0 $it * * * 0", order = it) }
        start(1) { activity, list ->
            // Scrolled down and back up, the cards are bound again with holders of other plans.
            repeat(30) { list.scrollBy(0, 100) }
            // Equal distances down and up bring the list back to the top.
            repeat(30) { list.scrollBy(0, -100) }
            Dispatcher.dispatch(this, Dispatcher.Action.CHANGE, Dispatcher.Category.MINUTE)
            // Only positions that have a bound holder are checked.
            val shown = (0 until 20).mapNotNull { position -> list.findViewHolderForAdapterPosition(position)?.let { position to it.itemView } }
            assertTrue(shown.isNotEmpty())
            shown.forEach { (position, card) ->
                assertEquals("Plan $position", card.findViewById<TextView>(R.id.tv_label).text)
                val next = card.findViewById<TextView>(R.id.tv_next_notification_text).text
                // For position 5 the text must end with 05:00.
                assertTrue(next.toString(), next.endsWith("%02d:00".format(position)))
            }
        }
    }
}
