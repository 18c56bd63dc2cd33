/*
 * Runs the app once for manual inspection, with no assertions. It builds a MainActivity intent
 * from system properties and lets the main looper settle. It then prints the toolbar title, every
 * visible text in the window and in any dialog still showing, and draws the decor view to a PNG.
 */
package com.brirorex.appnotificationplan

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import com.brirorex.appnotificationplan.activity.MainActivity
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog

/**
 * Starts the app the way Android would, with Robolectric as the host: `mvn -B test -Dtest=Start`.
 * Optional: -Dstart.exactAlarms=false, and an intent from -Dstart.action, -Dstart.category,
 * -Dstart.planId and -Dstart.time. It prints the screen and writes target/start.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class Start {
    @Test
    fun start() {
        // Any value other than the exact string "false", including an unset property, leaves exact
        // alarms allowed.
        TestApps.setUpDevice(exactAlarms = System.getProperty("start.exactAlarms") != "false")
        val intent = Intent(RuntimeEnvironment.getApplication(), MainActivity::class.java)
        System.getProperty("start.action")?.let { intent.action = it }
        System.getProperty("start.category")?.let { intent.addCategory(it) }
        System.getProperty("start.planId")?.let { intent.putExtra("planId", it) }
        // start.time must parse as a Long, or toLong throws NumberFormatException before the
        // activity is built.
        System.getProperty("start.time")?.let { intent.putExtra("time", it.toLong()) }
        Robolectric.buildActivity(MainActivity::class.java, intent).setup().use { controller ->
            val activity = controller.get()
            // The default one-second settle lets background loading reach the views before they
            // are read.
            TestApps.settle()
            val root = activity.window.decorView
            println("Toolbar: " + activity.findViewById<Toolbar>(R.id.tb_app).title)
            texts(root).forEach { println("Text: $it") }
            // The latest dialog may already be dismissed, so it is printed only while showing.
            ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }?.let { dialog ->
                texts(dialog.window!!.decorView).forEach { println("Dialog: $it") }
            }
            // Uses the decor view's laid-out size, and NATIVE graphics mode makes draw produce
            // real pixels. A width or height of zero would make createBitmap throw.
            val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
            root.draw(Canvas(bitmap))
            File("target/start.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            println("Screenshot: target/start.png")
        }
    }

    /**
     * Depth-first walk: a hidden view hides its whole subtree, and a group yields its children's
     * texts in child order. Only a non-empty TextView, including subclasses such as Button, yields
     * a line.
     */
    private fun texts(view: View): List<String> = when {
        view.visibility != View.VISIBLE -> emptyList()
        view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        view is TextView && view.text.isNotEmpty() -> listOf(view.text.toString())
        else -> emptyList()
    }
}
