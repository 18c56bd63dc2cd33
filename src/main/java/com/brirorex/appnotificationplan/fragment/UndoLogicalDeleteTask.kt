/*
 * Restores logically deleted plans in Realm, then dispatches RECEIVE_UNDO on the main thread, or
 * logs and reports the failure.
 */
package com.brirorex.appnotificationplan.fragment

import android.util.Log
import android.widget.Toast

import com.brirorex.appnotificationplan.R
import com.brirorex.appnotificationplan.api.PlanApi
import com.brirorex.appnotificationplan.lib.Dispatcher
import com.google.firebase.crashlytics.FirebaseCrashlytics

import io.realm.Realm

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * @param scope: CoroutineScope
 * @param ids; 論理削除を取り消し、RECEIVE_UNDO で通知するプランの id の配列
 * @param fragment: Fragment
 */
internal fun undoLogicalDeleteTask(scope: CoroutineScope, ids: Array<String>, fragment: PlanListFragment) {
    try {
        // The loop runs on the calling thread. use closes the Realm instance even when
        // PlanApi.undoLogicalDelete throws partway through.
        Realm.getDefaultInstance().use {
            for (id in ids) { PlanApi.undoLogicalDelete(it, id) }
        }

        // Runs only after every id was undone and the Realm was closed. Adding Dispatchers.Main
        // keeps the scope's job but moves the observer callbacks onto the UI thread.
        scope.launch(scope.coroutineContext + Dispatchers.Main) {
            Dispatcher.dispatch(fragment, Dispatcher.Action.RECEIVE_UNDO, Dispatcher.Category.PLAN, ids)
        }
    } catch (e: Exception) {
        // Logs under the scope's class name and records the exception in Crashlytics. The Toast is
        // posted to the main thread.
        Log.e(scope.javaClass.name, e.message, e)
        FirebaseCrashlytics.getInstance().recordException(e)
        scope.launch(scope.coroutineContext + Dispatchers.Main) {
            Toast.makeText(fragment.mContext, R.string.failed_to_save_data, Toast.LENGTH_LONG).show()
        }
    }
}
