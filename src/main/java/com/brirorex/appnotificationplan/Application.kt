/*
 * Publishes the application as a process-wide context and initialises Realm, both in onCreate,
 * before any of the app's activities or receivers run.
 */
package com.brirorex.appnotificationplan

import android.content.Context
import io.realm.Realm

class Application : android.app.Application() {

    companion object {
        /**
         * アプリケーションコンテクスト (onCreateで設定)
         */
        lateinit var applicationContext: Context
            /**
             * Only this class assigns it, and reading it before onCreate throws because it is
             * lateinit.
             */
            private set
    }

    override fun onCreate() {
        super.onCreate()
        Companion.applicationContext = this
        Realm.init(this)
    }
}
