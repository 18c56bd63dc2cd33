/*
 * Handles a tapped notification by either launching the app it names or opening this app's plan
 * editor. The target app is launched only when its package is set, is not this app, and the action
 * is not ACTION_EDIT. If no launch intent exists for that package, control falls through to the
 * editor.
 */
package com.brirorex.appnotificationplan.lib

import android.content.Context
import android.content.Intent

import androidx.core.content.ContextCompat

import com.brirorex.appnotificationplan.activity.MainActivity
import com.brirorex.appnotificationplan.model.Notification

import java.util.Date

/**
 * ランチャー
 *
 */
object Launcher {

    //region Logic

    /**
     * 実行する
     *
     * @param context コンテクスト
     * @param action アクション
     * @param notification 通知
     */
    fun run(context: Context, action: String, notification: Notification) {
        // All three checks must hold; an empty package or an edit action goes straight to the
        // editor.
        val isValid =
            notification.packageName.isNotEmpty() &&
                    notification.packageName != context.packageName &&
                    action != Notification.ACTION_EDIT

        // 対象アプリを起動する
        if (isValid) {
            val intent = context.packageManager
                .getLaunchIntentForPackage(notification.packageName)
            if (intent != null) {
                // FLAG_ACTIVITY_NEW_TASK allows starting from a context that is not an Activity.
                intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                ContextCompat.startActivity(context, intent, null)
                return
            }
        }

        // 通知の計画編集画面を開く
        val intent = Intent(context, MainActivity::class.java)
        // The editor is selected by the "EDIT" action and "PLAN" category, with the current time
        // and the plan id as extras.
        intent.action = "EDIT"
        intent.addCategory("PLAN")
        intent.putExtra("time", Date().time)
        intent.putExtra("planId", notification.planId)
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
        ContextCompat.startActivity(context, intent, null)
    }

    //endregion

}
