/*
 * Checks the main and web view screens under Robolectric by starting activities through
 * ActivityController and reading which intents they started from the shadow activity. The tests
 * cover the first-start state, intents handled only when their time extra is newer, and the drawer
 * entries with the about dialog. They also cover back navigation through web history, the warning
 * while notifications are off and the battery setting. Each test starts from TestApps.setUpDevice.
 */
package com.brirorex.appnotificationplan

import android.app.AlertDialog
import android.app.NotificationManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.provider.Settings
import android.view.View
import android.webkit.WebView
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.preference.PreferenceFragmentCompat
import androidx.preference.SwitchPreferenceCompat
import com.brirorex.appnotificationplan.activity.MainActivity
import com.brirorex.appnotificationplan.activity.PlanFormActivity
import com.brirorex.appnotificationplan.activity.WebViewActivity
import com.brirorex.appnotificationplan.fragment.NotificationFragment
import com.google.android.material.navigation.NavigationView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    /**
     * A getter, so each use reads the application of the running test.
     */
    private val app get() = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() = TestApps.setUpDevice()

    @Test
    fun startShowsThePlanList() {
        Robolectric.buildActivity(MainActivity::class.java).setup().use { main ->
            val activity = main.get()
            // The empty state appears only after the plan list has loaded, so it is awaited rather
            // than asserted at once.
            TestApps.waitUntil { activity.findViewById<View>(R.id.vw_empty_state).visibility == View.VISIBLE }
            assertEquals("Notification plans", activity.findViewById<Toolbar>(R.id.tb_app).title)
            assertEquals("No plans yet. Add one with the + button.", activity.findViewById<TextView>(R.id.tv_empty_state).text)
            assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.fb_add_plan).visibility)
            val menu = activity.findViewById<NavigationView>(R.id.nv_menu).menu
            assertTrue(menu.findItem(R.id.plan_list).isChecked)
            assertFalse(menu.findItem(R.id.preference).isVisible)
            // A first start shows no dialog.
            assertNull(ShadowDialog.getLatestDialog())
        }
    }

    @Test
    fun intentsOpenTheirScreensOnlyWhenNewer() {
        // Seeds one plan, so the EDIT intent below has a real id to open.
        val id = TestData.plan("com.example.mail", "Mail", "0 8 * * * 0")
        // The first handled intent carries time 1; a later one must carry a larger time to be
        // acted on.
        val intent = Intent(app, MainActivity::class.java).setAction("VIEW_NOTIFICATION_HISTORY").putExtra("time", 1L)
        Robolectric.buildActivity(MainActivity::class.java, intent).setup().use { main ->
            val activity = main.get()
            TestApps.waitUntil { activity.activeFragment is NotificationFragment }
            // time 2 is newer than 1, so the plan form opens, and its empty id extra means a new
            // plan.
            main.newIntent(Intent(app, MainActivity::class.java).setAction("ADD_PLAN").putExtra("time", 2L))
            val add = shadowOf(activity).nextStartedActivity
            assertEquals(PlanFormActivity::class.java.name, add.component!!.className)
            assertEquals("", add.getStringExtra("id"))
            val edit = Intent(app, MainActivity::class.java).setAction("EDIT").addCategory("PLAN").putExtra("planId", id)
            // time 2 again is not newer than the last handled intent, so nothing is started.
            main.newIntent(Intent(edit).putExtra("time", 2L))
            assertNull(shadowOf(activity).nextStartedActivity)
            // time 3 is newer, so the edit form opens for the stored plan's id.
            main.newIntent(Intent(edit).putExtra("time", 3L))
            assertEquals(id, shadowOf(activity).nextStartedActivity.getStringExtra("id"))
        }
    }

    @Test
    fun drawerExtrasOpenHelpFeedbackReviewAndAbout() {
        Robolectric.buildActivity(MainActivity::class.java).setup().use { main ->
            val activity = main.get()
            TestApps.openFromDrawer(activity, R.id.help)
            val help = shadowOf(activity).nextStartedActivity
            assertEquals(WebViewActivity::class.java.name, help.component!!.className)
            // Only the end of the URL is checked, so the test does not depend on the site's base
            // address.
            assertTrue(help.getStringExtra("url")!!.endsWith("/help"))
            TestApps.openFromDrawer(activity, R.id.feedback)
            assertTrue(shadowOf(activity).nextStartedActivity.getStringExtra("url")!!.endsWith("/feedback"))

            // With no store app the review falls back to the store's web page.
            shadowOf(app).checkActivities(true)
            // A fake browser with an https VIEW filter is the only handler, so the web page form
            // of the review intent is the one that resolves.
            TestApps.install("com.example.browser", "Browser")
            shadowOf(app.packageManager).addIntentFilterForActivity(
                ComponentName("com.example.browser", "com.example.browser.MainActivity"),
                IntentFilter(Intent.ACTION_VIEW).apply { addCategory(Intent.CATEGORY_DEFAULT); addDataScheme("https") }
            )
            TestApps.openFromDrawer(activity, R.id.review)
            // The review opens the store's details page for this app's own package.
            assertEquals("https://play.google.com/store/apps/details?id=com.brirorex.appnotificationplan",
                shadowOf(activity).nextStartedActivity.dataString)
            // Checks are switched off again so the remaining starts are only recorded.
            shadowOf(app).checkActivities(false)

            TestApps.openFromDrawer(activity, R.id.about_app)
            val about = ShadowDialog.getLatestDialog() as AlertDialog
            assertEquals("Version 1.1.11", about.findViewById<TextView>(R.id.tv_version).text)
            // The privacy policy link opens the web view screen as well.
            about.findViewById<View>(R.id.tv_privacy_policy).performClick()
            assertTrue(shadowOf(activity).nextStartedActivity.getStringExtra("url")!!.endsWith("/privacy-policy"))
            about.findViewById<View>(R.id.tv_close).performClick()
            // Gives the dismissal time to finish before the dialog's state is checked.
            TestApps.settle(100)
            assertFalse(about.isShowing)
        }
    }

    @Test
    fun webViewBackWalksThePageHistoryThenCloses() {
        val intent = Intent(app, WebViewActivity::class.java).putExtra("url", "https://www.app-maker.example/en/app/apps-reminder/help")
        Robolectric.buildActivity(WebViewActivity::class.java, intent).setup().use { web ->
            // Recreated, as on a rotation, the screen still holds one page.
            web.recreate()
            // One fragment after recreation shows that the restored fragment is not added a second
            // time.
            assertEquals(1, web.get().supportFragmentManager.fragments.size)
            val view = web.get().findViewById<WebView>(R.id.wv_content)
            // The web view shows the URL passed in the intent even after recreation.
            assertEquals("https://www.app-maker.example/en/app/apps-reminder/help", view.url)
            // The user follows a link: the page history holds two pages.
            shadowOf(view).pushEntryToHistory(view.url)
            shadowOf(view).pushEntryToHistory("https://www.app-maker.example/en/app/apps-reminder/feedback")
            // The first back returns to the previous page and keeps the activity open.
            web.get().onBackPressed()
            assertFalse(web.get().isFinishing)
            assertFalse(view.canGoBack())
            // With no history left, back finishes the activity.
            web.get().onBackPressed()
            assertTrue(web.get().isFinishing)
        }
    }

    @Test
    fun disabledNotificationsShowAWarningThatOpensTheSettings() {
        val notificationManager = app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // Notifications are off before the activity starts, so the warning is present on the first
        // layout.
        shadowOf(notificationManager).setNotificationsEnabled(false)
        Robolectric.buildActivity(MainActivity::class.java).setup().use { main ->
            val warning = main.get().findViewById<View>(R.id.vw_warning)
            assertEquals(View.VISIBLE, warning.visibility)
            warning.performClick()
            // A click on the warning opens the system notification settings for the app.
            assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, shadowOf(main.get()).nextStartedActivity.action)
            // The plan form shows the same warning while notifications are off.
            Robolectric.buildActivity(PlanFormActivity::class.java).setup().use { form ->
                assertEquals(View.VISIBLE, form.get().findViewById<View>(R.id.vw_warning).visibility)
            }
            shadowOf(notificationManager).setNotificationsEnabled(true)
            // The warning is checked again on a window focus change, as when the user comes back
            // from settings.
            main.get().onWindowFocusChanged(true)
            assertEquals(View.GONE, warning.visibility)
        }
    }

    @Test
    fun preferenceScreenOpensThroughTheTransition() {
        Robolectric.buildActivity(MainActivity::class.java).setup().use { main ->
            TestApps.openFromDrawer(main.get(), R.id.preference)
            val fragment = main.get().activeFragment as PreferenceFragmentCompat
            val switch = fragment.findPreference<SwitchPreferenceCompat>("battery_optimization")!!
            // The battery optimisation switch reads off on the test device.
            assertFalse(switch.isChecked)
            switch.performClick()
            // A click on the switch opens the system battery optimisation settings.
            assertEquals(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS, shadowOf(main.get()).nextStartedActivity.action)
        }
    }
}
