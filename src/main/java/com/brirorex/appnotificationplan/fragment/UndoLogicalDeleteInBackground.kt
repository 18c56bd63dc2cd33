/*
 * Restores logically deleted notifications on the current thread, then reports on the main
 * dispatcher: success dispatches RECEIVE_UNDO with the ids, while failure logs, records to
 * Crashlytics and shows an error toast.
 */
package com.brirorex.appnotificationplan.fragment

import android.util.Log
import com.brirorex.appnotificationplan.api.NotificationApi
import com.google.firebase.crashlytics.FirebaseCrashlytics
import io.realm.Realm
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * @suppress
 */
private fun CoroutineScope.undoLogicalDeleteInBackground(fragment: NotificationFragment, ids: IntArray) {
    try {
        // One default Realm instance serves every id, and use closes it even when an undo throws.
        Realm.getDefaultInstance().use { realm ->
            ids.forEach {
                NotificationApi.undoLogicalDelete(realm, it)
            }
        }
        // The Main dispatcher is added to the scope's context because the dispatch and toast go to
        // the UI.
        launch(coroutineContext + Dispatchers.Main) {
            dispatchUndo(fragment, ids)
        }
    } catch (e: Exception) {
        // A failure on any id skips the remaining ids and sends no undo event, even for ids
        // already handled.
        Log.e(javaClass.name, e.message, e)
        FirebaseCrashlytics.getInstance().recordException(e)
        launch(coroutineContext + Dispatchers.Main) {
            showUndoError(fragment)
        }
    }
}
