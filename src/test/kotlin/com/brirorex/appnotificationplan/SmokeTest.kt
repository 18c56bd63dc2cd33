package com.brirorex.appnotificationplan

import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import com.brirorex.appnotificationplan.activity.MainActivity
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SmokeTest {
    @Test
    fun starts() {
        TestApps.setUpDevice()
        Robolectric.buildActivity(MainActivity::class.java).setup().use { c ->
            val a = c.get()
            TestApps.waitUntil { a.findViewById<TextView>(R.id.tv_empty_state).text.isNotEmpty() }
            println("TITLE " + a.findViewById<Toolbar>(R.id.tb_app).title)
            println("EMPTY " + a.findViewById<TextView>(R.id.tv_empty_state).text)
        }
    }
}
