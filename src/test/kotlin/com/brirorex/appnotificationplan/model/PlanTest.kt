/*
 * Checks that Plan.toBundle and Plan.restore round-trip a plan's fields, its creation date and its
 * patterns. It also checks that restoring null gives a fresh plan that is enabled, has order -1
 * and has no patterns.
 */
package com.brirorex.appnotificationplan.model

import com.brirorex.appnotificationplan.lib.Helper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PlanTest {
    @Test
    fun toBundleAndRestoreGiveThePlanBack() {
        val plan = Plan().also {
            it.id = "id"
            it.packageName = "com.example.mail"
            it.label = "Mail"
            it.enabled = false
            it.energySaving = true
            it.expanded = true
            it.order = 4
            it.createdAt = Helper.convertStringToDate("2026/01/02 03:04")
        }
        val patterns = listOf(Pattern().also { it.id = "p"; it.rule = "0 8 * * * 0"; it.enabled = false })
        val restored = Plan.restore(Plan.toBundle(plan, patterns))
        // enabled is false here while restore(null) gives true, so a value that restore dropped
        // would show as a mismatch.
        assertEquals(listOf("id", "com.example.mail", "Mail", false, true, true, 4),
            listOf(restored.id, restored.packageName, restored.label, restored.enabled, restored.energySaving, restored.expanded, restored.order))
        assertEquals(plan.createdAt, restored.createdAt)
        // logicalDeletedAt was never set, so it must stay null after the round trip.
        assertNull(restored.logicalDeletedAt)
        assertEquals(listOf(Triple("p", "0 8 * * * 0", false)), restored.patterns.map { Triple(it.id, it.rule, it.enabled) })

        val empty = Plan.restore(null)
        assertTrue(empty.enabled && empty.order == -1 && empty.patterns.isEmpty())
    }
}
