/*
 * Checks three Helper behaviours. A per-key lock drops callers while it is held. Dates convert to
 * and from the "2026/03/04 05:06" form. saveNotificationAndNotify returns -1 and stores nothing
 * while the system has notifications switched off.
 */
package com.brirorex.appnotificationplan.lib

import android.app.NotificationManager
import android.content.Context
import com.brirorex.appnotificationplan.TestData
import com.brirorex.appnotificationplan.api.NotificationApi
import io.realm.Realm
import java.text.ParseException
import java.util.Calendar
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class HelperTest {
    @Test
    fun lockIsHeldUntilReleased() {
        val calls = mutableListOf<String>()
        // The first holder's release step is kept so it can be called after the competing calls
        // have run.
        lateinit var release: () -> Unit
        Helper.lockAcquireOrDiscard("key") { calls += "first"; release = it }
        // Never runs: "key" is still held, so the call is dropped rather than queued, which is why
        // "discarded" never appears, even after the release.
        Helper.lockAcquireOrDiscard("key") { calls += "discarded" }
        // A different key has its own lock, so this runs while "key" is held and releases at once.
        Helper.lockAcquireOrDiscard("other") { calls += "other"; it() }
        release()
        Helper.lockAcquireOrDiscard("key") { calls += "again"; it() }
        assertEquals(listOf("first", "other", "again"), calls)
    }

    @Test
    fun datesConvertBothWays() {
        // clear() zeroes seconds and milliseconds, so the parsed date, which only carries minutes,
        // compares equal.
        val date = Calendar.getInstance().apply { clear(); set(2026, Calendar.MARCH, 4, 5, 6) }.time
        assertEquals("2026/03/04 05:06", Helper.convertDateToString(date))
        assertEquals(date, Helper.convertStringToDate("2026/03/04 05:06"))
        // Null gives an empty string and an empty string gives null, while other unreadable text
        // throws ParseException.
        assertEquals("", Helper.convertDateToString(null))
        assertNull(Helper.convertStringToDate(""))
        assertTrue(runCatching { Helper.convertStringToDate("yesterday") }.exceptionOrNull() is ParseException)
    }

    @Test
    fun nothingIsSavedWhileNotificationsAreOff() {
        val app = RuntimeEnvironment.getApplication()
        shadowOf(app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).setNotificationsEnabled(false)
        val id = TestData.plan("com.example.mail", "Mail", "0 8 * * * 0")
        assertEquals(-1, Helper.saveNotificationAndNotify(app, id, TestData.stored(id).patterns[0].id))
        assertEquals(0, Realm.getDefaultInstance().use { NotificationApi.list(it).size })
    }
}
