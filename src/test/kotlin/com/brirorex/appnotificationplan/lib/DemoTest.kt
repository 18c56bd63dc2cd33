/*
 * Checks under Robolectric that Demo.setUpInitData stores three plans and ten notifications for a
 * device with one app. It also checks that Demo.testSaveNotificationHistoryAndNotify adds a
 * notification only on its third call, for the first plan, and posts one notification titled with
 * that app's label.
 */
package com.brirorex.appnotificationplan.lib

import android.app.NotificationManager
import android.content.Context
import com.brirorex.appnotificationplan.TestApps
import com.brirorex.appnotificationplan.api.NotificationApi
import com.brirorex.appnotificationplan.api.PlanApi
import io.realm.Realm
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class DemoTest {
    /**
     * Opens the default database, runs the block on it and closes it again, handing back the
     * block's result.
     */
    private fun <T> realm(block: (Realm) -> T): T = Realm.getDefaultInstance().use(block)

    @Test
    fun initDataAndTheThirdQuickCallNotifies() {
        val app = RuntimeEnvironment.getApplication()
        TestApps.setUpDevice(apps = listOf("com.google.android.youtube" to "YouTube"))
        Demo.setUpInitData(app)
        // Copies the plans out of the database so they stay readable after the instance is closed
        // and can be passed to Demo.
        val plans = realm { it.copyFromRealm(PlanApi.list(it)) }
        assertEquals(listOf("Watch the evening videos", "Check the mail", "Plan the route home"), plans.map { it.label })
        assertEquals(10, realm { NotificationApi.list(it).size })

        Demo.testSaveNotificationHistoryAndNotify(app, plans)
        Demo.testSaveNotificationHistoryAndNotify(app, plans)
        assertEquals(10, realm { NotificationApi.list(it).size })
        Demo.testSaveNotificationHistoryAndNotify(app, plans)
        // The test reads the list's first item as the notification the third call just added.
        val newest = realm { NotificationApi.list(it).first() }
        assertEquals(11, realm { NotificationApi.list(it).size })
        assertEquals(plans[0].id, newest.planId)
        // single() fails unless exactly one notification was posted across the setup and all three
        // calls.
        val posted = shadowOf(app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).allNotifications.single()
        assertEquals("YouTube", shadowOf(posted).contentTitle)
    }
}
