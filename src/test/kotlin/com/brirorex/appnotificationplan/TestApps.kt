package com.brirorex.appnotificationplan

import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ActivityInfo
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.os.Looper
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout
import com.google.android.material.navigation.NavigationView
import com.brirorex.appnotificationplan.fragment.PermissionAlertDialogFragment
import com.brirorex.appnotificationplan.lib.App
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlarmManager

/**
 * What a device gives the app, and the app's static state reset between tests.
 */
object TestApps {
    /**
     * Package name to label; a label is what a notification for that package shows as its title.
     */
    val LAUNCHER_APPS = listOf(
        "com.example.mail" to "Mail",
        "com.example.maps" to "Maps",
        "com.example.video" to "Video"
    )

    /** Installs launcher apps, allows exact alarms and clears the state one test leaves to the next. */
    fun setUpDevice(exactAlarms: Boolean = true, apps: List<Pair<String, String>> = LAUNCHER_APPS) {
        // ShadowAlarmManager keeps this setting statically, so every test sets it again.
        ShadowAlarmManager.setCanScheduleExactAlarms(exactAlarms)
        apps.forEach { (packageName, label) -> install(packageName, label) }
        // Resets App's private mCache to null, so a value left by an earlier test is not reused.
        App::class.java.getDeclaredField("mCache").apply { isAccessible = true }.set(App, null)
        // A static flag; reset so the permission dialog can show again in the next test.
        PermissionAlertDialogFragment.shown = false
    }

    /**
     * Registers the package with an exported activity under MAIN and LAUNCHER, so a launcher query
     * finds it under the given label.
     */
    fun install(packageName: String, label: String) {
        val packageManager = shadowOf(RuntimeEnvironment.getApplication().packageManager)
        val application = ApplicationInfo().also {
            it.packageName = packageName
            it.nonLocalizedLabel = label
        }
        val activity = ActivityInfo().also {
            it.packageName = packageName
            it.name = "$packageName.MainActivity"
            it.nonLocalizedLabel = label
            it.applicationInfo = application
            it.exported = true
        }
        packageManager.installPackage(PackageInfo().also {
            it.packageName = packageName
            it.applicationInfo = application
        })
        packageManager.addOrUpdateActivity(activity)
        packageManager.addIntentFilterForActivity(
            ComponentName(packageName, activity.name),
            IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) }
        )
    }

    /** Runs the main looper for a while, so that background work lands on the screen. */
    fun settle(millis: Long = 1000) {
        val end = System.currentTimeMillis() + millis
        // The timeout is a second longer than the wait, so settle itself never times out.
        waitUntil(millis + 1000) { System.currentTimeMillis() >= end }
    }

    /** Runs the main looper until [done] holds, while background coroutines hand work back to it. */
    fun waitUntil(timeoutMillis: Long = 5000, done: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMillis
        while (true) {
            // Runs every task posted to the main looper; the sleep below gives background threads
            // time to post more.
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return
            // done is checked at least once before this, even with a zero timeout; on timeout an
            // IllegalStateException ends the test.
            check(System.currentTimeMillis() < end) { "Timed out" }
            Thread.sleep(10)
        }
    }

    /** Picks a drawer entry as a user does: opens the drawer, taps the entry and the drawer closes. */
    fun openFromDrawer(activity: android.app.Activity, menuId: Int) {
        val drawer = activity.findViewById<DrawerLayout>(R.id.dl_root)
        // false skips the animation, so the drawer opens at once.
        drawer.openDrawer(GravityCompat.START, false)
        activity.findViewById<NavigationView>(R.id.nv_menu).menu.performIdentifierAction(menuId, 0)
        // The close animation ends at once.
        drawer.closeDrawer(GravityCompat.START, false)
        // Runs the work the menu action posted, such as a fragment change.
        shadowOf(Looper.getMainLooper()).idle()
    }
}
