package com.brirorex.appnotificationplan.activity

import android.os.Bundle
import androidx.appcompat.widget.Toolbar
import com.brirorex.appnotificationplan.Activity
import com.brirorex.appnotificationplan.R
import com.brirorex.appnotificationplan.fragment.PlanFormFragment
import com.brirorex.appnotificationplan.lib.Dispatcher
import java.util.Observable

class PlanFormActivity : Activity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The theme is set before setContentView so the layout is inflated with AppTheme.
        setTheme(R.style.AppTheme)
        setContentView(R.layout.activity_plan_form)

        // Toolbarの設置
        val toolbar = findViewById<Toolbar>(R.id.tb_app)
        setSupportActionBar(toolbar)

        // intent から id を取得して Fragment を作成
        val id = intent?.getStringExtra("id") ?: ""
        // replace leaves only one form fragment in the container, found later by its class-name
        // tag. On recreation the fragment manager restores the form with its input, so the form is
        // added only on a fresh start.
        if (savedInstanceState == null) supportFragmentManager.beginTransaction()
                .replace(R.id.ll_fragment_container, PlanFormFragment.newInstance(id), PlanFormFragment::class.java.name)
                .commit()
    }

    override fun update(o: Observable?, arg: Any?) {
        super.update(o, arg)

        // Notifications that are not Dispatcher events are ignored.
        if (arg !is Dispatcher.Event) {
            return
        }

        with(arg) {
            when (category) {
                Dispatcher.Category.PLAN -> {
                    when (action) {
                        // The form closes once the plan is not found, saved or logically deleted.
                        Dispatcher.Action.RECEIVE_NOT_FOUND,
                        Dispatcher.Action.RECEIVE_SAVE,
                        Dispatcher.Action.RECEIVE_LOGICAL_DELETE -> finish()
                        else -> {}
                    }
                }

                Dispatcher.Category.INSTANCE -> {
                    // REQUEST_FINISH is honoured only when this activity is the event's data or
                    // sender, so finish requests aimed at other instances do nothing here.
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
