package com.brirorex.appnotificationplan.activity

import android.os.Bundle
import androidx.appcompat.widget.Toolbar
import com.brirorex.appnotificationplan.Activity
import com.brirorex.appnotificationplan.R
import com.brirorex.appnotificationplan.fragment.WebViewFragment
import com.brirorex.appnotificationplan.lib.Dispatcher
import java.util.Observable

class WebViewActivity : Activity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_webview)

        // Titleをブランクに
        title = ""

        // Toolbarの設置
        val toolbar = findViewById<Toolbar>(R.id.tb_app)
        setSupportActionBar(toolbar)

        // intent から url を取得して Fragment を作成
        val url = intent?.getStringExtra("url") ?: ""
        // add is used with the class-name tag so the fragment can be looked up later. A missing
        // "url" extra becomes an empty string. On recreation the fragment manager restores the
        // page, so it is added only on a fresh start.
        if (savedInstanceState == null) supportFragmentManager.beginTransaction()
                .add(R.id.ll_fragment_container, WebViewFragment.newInstance(url), WebViewFragment::class.java.name)
                .commit()
    }

    /**
     * Back is not handled directly and super is not called. It is sent as a KEY event, and the
     * screen closes only when a REQUEST_FINISH event for this instance arrives.
     */
    override fun onBackPressed() {
        Dispatcher.dispatch(this, Dispatcher.Action.BACK_PRESSED, Dispatcher.Category.KEY)
    }

    override fun update(o: Observable?, arg: Any?) {
        super.update(o, arg)

        if (arg !is Dispatcher.Event) {
            return
        }

        with(arg) {
            when (category) {
                Dispatcher.Category.INSTANCE -> {
                    // Finish requests are acted on only when this activity is the event's data or
                    // sender.
                    when {
                        (hasInstance(data) || hasInstance(sender)) -> {
                            when (action) {
                                Dispatcher.Action.REQUEST_FINISH -> finish()
                                else -> {}
                            }
                        }
                    }
                }
                else -> {}
            }
        }
    }
}
