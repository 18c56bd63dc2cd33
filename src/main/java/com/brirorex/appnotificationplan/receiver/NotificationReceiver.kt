/*
 * Records what the user did with a shown notification. It loads the stored notification by the
 * intent's id and copies it out of Realm. It then stamps the intent's action and the current time
 * on the copy and saves it back through NotificationApi. Errors are logged and reported, not
 * thrown.
 */
package com.brirorex.appnotificationplan.receiver

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log
import com.brirorex.appnotificationplan.api.NotificationApi
import com.google.firebase.crashlytics.FirebaseCrashlytics
import io.realm.Realm
import java.util.Date

/**
 * 通知の操作を履歴に記録する
 */
class NotificationReceiver : BroadcastReceiver() {
    private val mTag = javaClass.name

    override fun onReceive(context: Context, intent: Intent) {
        try {
            // use closes the Realm instance on every exit, including the early return below.
            Realm.getDefaultInstance().use { realm ->
                val notification = realm.copyFromRealm(NotificationApi.get(realm, intent.getIntExtra("id", 0)))
                // A broadcast without an action returns here, before anything is changed or saved.
                notification.action = intent.action ?: return
                notification.operatedAt = Date()
                NotificationApi.save(realm, notification)
            }
        } catch (e: Exception) {
            Log.e(mTag, e.message, e)
            FirebaseCrashlytics.getInstance().recordException(e)
        }
    }
}
