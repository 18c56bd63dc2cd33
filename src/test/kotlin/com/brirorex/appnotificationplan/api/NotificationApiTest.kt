/*
 * Exercises NotificationApi against the default Realm. Ids count up from 1 as rows are saved. The
 * list skips logically deleted rows and puts the newest first. get fails on a deleted row unless
 * its last argument is false. save updates a row whose id is stored but fails on an id that is
 * not.
 */
package com.brirorex.appnotificationplan.api

import com.brirorex.appnotificationplan.model.Notification
import io.realm.Realm
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class NotificationApiTest {
    private fun <T> realm(block: (Realm) -> T): T = Realm.getDefaultInstance().use(block)

    private fun save(label: String): Int {
        // The pause keeps creation times distinct, so newest-first order is deterministic.
        Thread.sleep(5)
        return realm { NotificationApi.save(it, Notification().also { n -> n.label = label }) }
    }

    @Test
    fun newIdsListNewestFirstAndLogicalDeleteWithUndo() {
        assertEquals(listOf(1, 2, 3), listOf("a", "b", "c").map { save(it) })
        realm { NotificationApi.logicalDelete(it, 2) }
        assertEquals(listOf("c", "a"), realm { r -> NotificationApi.list(r).map { it.label } })
        // Row 2 is logically deleted, so the default get fails, while the call with false still
        // returns it.
        assertTrue(runCatching { realm { NotificationApi.get(it, 2) } }.isFailure)
        assertEquals("b", realm { NotificationApi.get(it, 2, false).label })
        realm { NotificationApi.undoLogicalDelete(it, 2) }
        assertEquals(listOf("c", "b", "a"), realm { r -> NotificationApi.list(r).map { it.label } })

        val stored = realm { it.copyFromRealm(NotificationApi.get(it, 1)) }
        stored.action = Notification.ACTION_LAUNCH
        // On an update, save returns the id it already had.
        assertEquals(1, realm { NotificationApi.save(it, stored) })
        assertEquals(Notification.ACTION_LAUNCH, realm { NotificationApi.get(it, 1).action })
        // An update of an id that is not stored fails and stores nothing.
        assertTrue(runCatching { realm { NotificationApi.save(it, Notification().also { n -> n.id = 9 }) } }.isFailure)
        // Still three rows: the failed save added none.
        assertEquals(3, realm { NotificationApi.list(it).size })
    }
}
