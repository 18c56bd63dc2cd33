/*
 * Checks that Launcher.run with "launch" starts the notification's app as a new task. With "edit",
 * for an app that is not installed, and for this app itself, it instead opens MainActivity's plan
 * form for the notification's plan.
 */
package com.brirorex.appnotificationplan.lib

import android.content.Intent
import com.brirorex.appnotificationplan.TestApps
import com.brirorex.appnotificationplan.activity.MainActivity
import com.brirorex.appnotificationplan.model.Notification
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class LauncherTest {
    private val app get() = RuntimeEnvironment.getApplication()

    /**
     * Returns the activity the call started, as recorded by Robolectric's shadow application.
     */
    private fun run(action: String, packageName: String): Intent {
        Launcher.run(app, action, Notification().also { it.packageName = packageName; it.planId = "plan" })
        return shadowOf(app).nextStartedActivity
    }

    @Test
    fun launchOpensTheAppAndOtherwiseThePlanForm() {
        TestApps.setUpDevice()
        val launch = run("launch", "com.example.mail")
        assertEquals("com.example.mail", launch.`package`)
        // Comparing the whole flags value means FLAG_ACTIVITY_NEW_TASK is the only flag set.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, launch.flags)
        // Each of the three cases must fall back to the same EDIT intent with the PLAN category
        // and the plan's id.
        for (edit in listOf(run("edit", "com.example.mail"), run("launch", "com.example.gone"), run("launch", app.packageName))) {
            assertEquals(MainActivity::class.java.name, edit.component!!.className)
            assertEquals("EDIT", edit.action)
            assertEquals(setOf("PLAN"), edit.categories)
            assertEquals("plan", edit.getStringExtra("planId"))
        }
    }
}
