package com.brirorex.appnotificationplan

import android.app.Activity
import android.widget.Button
import androidx.recyclerview.widget.ItemTouchHelper
import com.brirorex.appnotificationplan.activity.MainActivity
import com.brirorex.appnotificationplan.fragment.PlanListFragment
import com.brirorex.appnotificationplan.api.PlanApi
import com.brirorex.appnotificationplan.model.Pattern
import com.brirorex.appnotificationplan.model.Plan
import io.realm.Realm
import java.util.UUID

/**
 * Stored data for the tests, made through the app's own API.
 */
object TestData {
    /**
     * Each rule becomes a pattern with a random id; order defaults to -1. Returns the id that
     * PlanApi.save gives the plan.
     */
    fun plan(packageName: String, label: String, vararg rules: String, order: Int = -1, enabled: Boolean = true): String {
        val plan = Plan().also {
            it.packageName = packageName
            it.label = label
            it.order = order
            it.enabled = enabled
        }
        val patterns = rules.map { rule -> Pattern().also { it.id = UUID.randomUUID().toString(); it.rule = rule } }
        return Realm.getDefaultInstance().use { PlanApi.save(it, plan, patterns) }
    }

    /**
     * A detached copy, usable after the realm closes; false includes plans in the trash.
     */
    fun stored(id: String): Plan = Realm.getDefaultInstance().use { it.copyFromRealm(PlanApi.get(it, id, false)) }

    /** The action button of the snackbar that the activity shows. */
    fun snackbarAction(activity: Activity): Button {
        lateinit var button: Button
        TestApps.waitUntil {
            val found = activity.findViewById<android.view.View>(com.google.android.material.R.id.snackbar_action) as? Button
            // Stores the button and stops waiting once the snackbar's action view exists as a
            // Button.
            found?.let { button = it } != null
        }
        return button
    }

    /** The plan list's touch callback, which the item touch helper calls on a drag or a swipe. */
    fun touchCallback(activity: MainActivity): ItemTouchHelper.Callback {
        // Reads private fields by reflection; the active fragment must be a PlanListFragment.
        val helper = PlanListFragment::class.java.getDeclaredField("mItemTouchHelper").apply { isAccessible = true }.get(activity.activeFragment)
        return ItemTouchHelper::class.java.getDeclaredField("mCallback").apply { isAccessible = true }.get(helper) as ItemTouchHelper.Callback
    }
}
