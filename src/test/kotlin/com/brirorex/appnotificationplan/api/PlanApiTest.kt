/*
 * Exercises PlanApi on the default Realm. The list is sorted by order and then newest first, and
 * it excludes trashed plans, which trash returns instead. save keeps createdAt and replaces the
 * pattern list, and savePattern updates one pattern by id. firstPattern picks the enabled pattern
 * whose next time comes soonest, and returns null for a disabled or trashed plan.
 */
package com.brirorex.appnotificationplan.api

import com.brirorex.appnotificationplan.TestData
import com.brirorex.appnotificationplan.model.Pattern
import com.brirorex.appnotificationplan.model.Plan
import io.realm.Realm
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PlanApiTest {
    private fun <T> realm(block: (Realm) -> T): T = Realm.getDefaultInstance().use(block)

    private fun pattern(id: String, rule: String, enabled: Boolean = true) = Pattern().also {
        it.id = id
        it.rule = rule
        it.enabled = enabled
    }

    @Test
    fun listIsOrderedByOrderThenNewestAndTrashHoldsTheDeleted() {
        // Expected order is newer, older (both order 1, newest first), then late (order 2);
        // trashed has order 0 but is left out.
        val late = TestData.plan("a", "late", order = 2)
        val older = TestData.plan("a", "older", order = 1)
        // The sleep puts newer's creation time after older's, so the tie on order is broken
        // predictably.
        Thread.sleep(5)
        val newer = TestData.plan("a", "newer", order = 1)
        val trashed = TestData.plan("a", "trashed", order = 0)
        realm { PlanApi.logicalDelete(it, trashed) }
        assertEquals(listOf(newer, older, late), realm { r -> PlanApi.list(r).map { it.id } })
        assertEquals(listOf(trashed), realm { r -> PlanApi.trash(r).map { it.id } })

        // get skips the trash unless told otherwise.
        assertTrue(runCatching { realm { PlanApi.get(it, trashed) } }.exceptionOrNull() is NullPointerException)
        assertEquals("trashed", realm { PlanApi.get(it, trashed, false).label })
        realm { PlanApi.undoLogicalDelete(it, trashed) }
        // Restored with order 0, the plan now sorts first.
        assertEquals(trashed, realm { r -> PlanApi.list(r).first().id })
        realm { PlanApi.delete(it, trashed) }
        // delete removes the plan for good, so even the lookup that includes the trash fails.
        assertTrue(runCatching { realm { PlanApi.get(it, trashed, false) } }.isFailure)
    }

    @Test
    fun saveStoresNewAndExistingPlansWithTheirPatterns() {
        val id = realm { PlanApi.save(it, Plan().also { p -> p.label = "new" }, listOf(pattern("p1", "0 8 * * * 0"), pattern("p2", "0 9 * * * 0"))) }
        assertNotEquals("", id)
        val stored = TestData.stored(id)
        assertEquals(listOf("p1", "p2"), stored.patterns.map { it.id })

        stored.label = "changed"
        // The new list holds only p3, so p1 and p2 are dropped, while createdAt must stay as first
        // saved.
        realm { PlanApi.save(it, stored, listOf(pattern("p3", "0 10 * * * 0"))) }
        val saved = TestData.stored(id)
        assertEquals("changed", saved.label)
        assertEquals(stored.createdAt, saved.createdAt)
        assertEquals(listOf("p3"), saved.patterns.map { it.id })

        // A pattern with an existing id is updated in place: rule and enabled change, and the
        // count stays one.
        realm { PlanApi.savePattern(it, id, pattern("p3", "30 10 * * * 0", enabled = false)) }
        assertEquals("30 10 * * * 0", TestData.stored(id).patterns.single().rule)
        assertFalse(TestData.stored(id).patterns.single().enabled)
    }

    @Test
    fun firstPatternIsTheEarliestEnabledOne() {
        // Rules are built from the current minute. At minute 50, for example, "later" is 20
        // (thirty minutes on), "off" is 51 and "sooner" is 52. "off" would be soonest but is
        // disabled.
        val minute = java.util.Calendar.getInstance().get(java.util.Calendar.MINUTE)
        val plan = Plan().also {
            it.patterns.add(pattern("later", "${(minute + 30) % 60} * * * * 0"))
            it.patterns.add(pattern("off", "${(minute + 1) % 60} * * * * 0", enabled = false))
            it.patterns.add(pattern("sooner", "${(minute + 2) % 60} * * * * 0"))
            // A rule with no next time never comes first.
            it.patterns.add(pattern("never", "* * * * * 0"))
        }
        assertEquals("sooner", PlanApi.firstPattern(plan)!!.id)
        // Index 2 is "sooner", so "later" becomes the only enabled pattern with a next time.
        plan.patterns.removeAt(2)
        assertEquals("later", PlanApi.firstPattern(plan)!!.id)
        // A disabled plan, and then a trashed one, give no first pattern at all.
        plan.enabled = false
        assertNull(PlanApi.firstPattern(plan))
        plan.enabled = true
        plan.logicalDeletedAt = java.util.Date()
        assertNull(PlanApi.firstPattern(plan))
    }
}
