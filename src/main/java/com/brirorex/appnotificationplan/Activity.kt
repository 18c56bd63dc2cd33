/*
 * Provides a base activity that registers with Dispatcher from onCreate until onDestroy, reports
 * every window focus change through it, and lets callers defer work until the activity is resumed.
 * invokeWithQueue either runs a call at once or parks it in mQueue. onPostResume sets the resumed
 * flag and drains the queue. onPause clears the flag, so later calls wait again. update does
 * nothing at this level.
 */
package com.brirorex.appnotificationplan

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import com.brirorex.appnotificationplan.lib.Dispatcher
import com.google.firebase.analytics.FirebaseAnalytics
import java.util.Observable
import java.util.Observer

/**
 * アクティビティの基底クラス
 */
abstract class Activity : AppCompatActivity(), Observer {
    var mFirebaseAnalytics: FirebaseAnalytics? = null

    /**
     * 再開されるまで待機している処理
     */
    private val mQueue: MutableList<() -> Unit> = mutableListOf()
    /**
     * True only between onPostResume and onPause; invokeWithQueue reads it to choose between
     * running a call and queueing it.
     */
    private var mIsResumed = false

    /**
     * フラグメントコンテナに表示中のフラグメント
     */
    val activeFragment: Fragment?
        get() = supportFragmentManager.findFragmentById(R.id.ll_fragment_container)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this)
        Dispatcher.addObserver(this)
    }

    override fun onDestroy() {
        Dispatcher.deleteObserver(this)
        super.onDestroy()
    }

    override fun onPostResume() {
        super.onPostResume()
        // The flag is set before draining, so a queued call that itself calls invokeWithQueue runs
        // at once instead of being queued behind itself.
        mIsResumed = true
        // Kept calls run in the order they were queued.
        while (mQueue.isNotEmpty()) {
            mQueue.removeAt(0).invoke()
        }
    }

    override fun onPause() {
        // Cleared before super.onPause, so any call made from here on is queued until the next
        // onPostResume.
        mIsResumed = false
        super.onPause()
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        // Focus gained and focus lost are both sent, with hasFocus as the payload; the main screen
        // test calls this to make the notification warning be checked again.
        Dispatcher.dispatch(this, Dispatcher.Action.FOCUS_CHANGE, Dispatcher.Category.WINDOW, hasFocus)
    }

    override fun update(o: Observable?, arg: Any?) {
    }

    /**
     * 再開中であればすぐに、そうでなければ再開後に処理を実行する
     */
    fun invokeWithQueue(fn: () -> Unit) {
        // Calls made while paused stay in mQueue in call order and run only if the activity
        // resumes again.
        if (mIsResumed) fn() else mQueue.add(fn)
    }

    /**
     * 自身または自身のフラグメントであるかどうか
     */
    fun hasInstance(instance: Any?): Boolean =
        instance === this || supportFragmentManager.fragments.any { it === instance }
}
