/*
 * A process-wide event bus built on java.util.Observable. dispatch wraps the sender, an Action, a
 * Category and optional data into an Event and hands it to every Observer registered through the
 * inherited addObserver. Observers tell events apart by Action and Category and cast data
 * themselves, since its type varies by sender.
 */
package com.brirorex.appnotificationplan.lib

import java.util.Observable

/**
 * イベントの呼び出しと呼び出し先をサブスクライブする
 * 同期処理が前提なので注意
 */
object Dispatcher : Observable() {

    /**
     * イベント
     */
    data class Event(
            val sender: Any,
            val action: Action,
            val  category: Category,
            /** クラスにより任意の型が入る */
            val data: Any? = null
    )

    /**
     * アクション。dispatchを呼び出したクラスはこれを引数に設定する
     */
    enum class Action {
        // システム系
        SCHEDULE_EXACT_ALARM_PERMISSION_STATE_CHANGED,
        FOCUS_CHANGE,

        // Fragment, ユーザーアクション系
        BACK_PRESSED,
        PAUSE,
        RESUME,
        CHANGE,

        // Fragment, Activity 共通系
        ACTIVE,
        SELECTED,
        LOCK,
        RELEASE,

        // Fragment 独自系(個別のData Holderを持つ)
        SYNC,

        // Fragment, Activity 共通系
        REQUEST_SNACKBAR,
        REQUEST_PAUSE_BACK_PROCESS, // スタック処理停止要求
        REQUEST_RESUME_BACK_PROCESS, // スタック処理再開要求
        REQUEST_ADD,
        REQUEST_EDIT,
        REQUEST_FINISH,
        REQUEST_EXPAND_ALL,
        REQUEST_COLLAPSE_ALL,
        REQUEST_REFRESH,

        // FragmentPresenter(Controller)→API
        REQUEST_LIST,
        REQUEST_ITEM,
        REQUEST_SAVE,
        REQUEST_DELETE,
        REQUEST_LOGICAL_DELETE,
        REQUEST_UNDO, // ロジカル削除を元に戻す

        // API→FragmentPresenter(Controller)
        RECEIVE_LIST,
        RECEIVE_ITEM,
        RECEIVE_SAVE,
        RECEIVE_DELETE,
        RECEIVE_LOGICAL_DELETE,
        RECEIVE_UNDO, // ロジカル削除を元に戻す
        RECEIVE_NOT_FOUND,
    }

    /**
     * 呼び出し元を分ける区分
     */
    enum class Category {
        PERMISSION, // 権限
        WINDOW, // システムからのウィンドウ操作
        TOOLBAR, // ツールバーまわり
        KEY, // キーまわり
        VIEW, // ビューまわり
        INSTANCE, // インスタンスの生成や終了
        OPTION_ITEM, // オプションメニューまわり
        DRAWER, // ドロワーまわり
        WEB_CONTENT,
        MINUTE,
        PLAN,
        PLAN_LIST,
        PATTERN,
        PATTERN_LIST,
        NOTIFICATION,
        NOTIFICATION_LIST,
    }

    fun dispatch(sender: Any, action: Action, category: Category, data: Any? = null) {
        // setChanged must come first: Observable skips notifying unless the changed flag is set,
        // and it clears the flag afterwards, so each dispatch must set it again.
        setChanged()
        // Observers run synchronously on the caller's thread, each getting the Event as the arg of
        // update, all before dispatch returns.
        notifyObservers(Event(sender, action, category, data))
    }
}
