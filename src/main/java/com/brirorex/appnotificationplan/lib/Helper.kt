/*
 * Collects app-wide helpers: throttled callbacks, keyed lock flags, building and showing a
 * notification from a stored plan and pattern, layout padding from the display size, date and
 * string conversion, a notification-disabled warning view, opening web pages in WebViewActivity,
 * and job cancellation. The only shared mutable state is mLockKeyMap, read and written by
 * lockAcquireOrDiscard and lockRelease, both synchronized on this object. A caller that takes a
 * lock must call the release callback it receives, or the key stays blocked.
 */
package com.brirorex.appnotificationplan.lib

import android.content.Context
import android.content.Intent
import android.content.res.Resources
import android.util.Log
import android.util.Size
import android.view.View

import com.brirorex.appnotificationplan.Application
import com.brirorex.appnotificationplan.R
import com.brirorex.appnotificationplan.activity.WebViewActivity
import com.brirorex.appnotificationplan.api.NotificationApi
import com.brirorex.appnotificationplan.api.PlanApi
import com.brirorex.appnotificationplan.model.Notification

import io.realm.Realm

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * ヘルパクラス
 */
object Helper {

    //region Definition

    /**
     * Web
     */
    enum class WebContent {
        TOP,
        HELP,
        FEEDBACK,
        TERMS_OF_SERVICE,
        PRIVACY_POLICY
    }

    //endregion


    //region Variable

    /**
     * タグ
     */
    private var mTag = this.javaClass.name

    /**
     * ロックキーマップ
     */
    private var mLockKeyMap = mutableMapOf<String, Boolean>()

    // endregion


    //region Closing

    /**
     * デバウンスされた処理 (500ミリ秒)
     *
     * @param fn 処理
     * @return デバウンスされた処理
     */
    fun <T> debounce(fn: (T) -> Unit): (T) -> Unit {
        // Uses a 500 ms window for callers that don't pass one.
        return debounce(500, fn)
    }

    /**
     * デバウンスされた処理
     *
     * @param timeOut 待機時間 (ミリ秒)
     * @param fn 処理
     * @return デバウンスされた処理
     */
    private fun <T> debounce(timeOut: Long, fn: (T) -> Unit): (T) -> Unit {
        // Each returned wrapper captures its own flag, so separate debounce calls never block each
        // other.
        var isProcessing = false
        return fun (s: T) {
            // The first call runs at once and later calls inside the window are dropped, not
            // delayed; with calls at 0, 200 and 600 ms, only the 0 and 600 ms calls reach fn.
            if (!isProcessing) {
                isProcessing = true

                // The flag is reset on a background coroutine while fn itself runs synchronously
                // on the caller's thread.
                CoroutineScope(Dispatchers.Default).launch {
                    delay(timeOut)
                    isProcessing = false
                }

                return fn(s)

            } else {
                Log.i(
                    mTag,
                    "Processing has been discarded because the specified number of seconds have not elapsed."
                )
                return
            }
        }
    }

    /**
     * ロック取得または破棄
     *
     * @param key キー
     * @param fn プロセス
     */
    @Synchronized
    fun lockAcquireOrDiscard(key: String, fn: (() -> Unit) -> Unit) {
        // An unknown key reads as null, which counts as unlocked.
        if (mLockKeyMap[key] == true) {
            // Mutex lock
            Log.i(mTag, "Process was discarded because lock could not be acquired.")
            return
        }

        // The flag is set before fn runs, so a nested call with the same key made from inside fn
        // is discarded.
        mLockKeyMap[key] = true

        // ロック獲得のため処理を実行
        fn(
            {
                // ロックを解放
                lockRelease(key)
            }
        )
    }

    /**
     * ロック解放
     *
     * @param key キー
     */
    @Synchronized
    fun lockRelease(vararg key: String) {
        // Keys are set to false rather than removed, so the map keeps every key ever used;
        // releasing an unheld key just writes false.
        key.forEach {
            mLockKeyMap[it] = false
        }
    }

    //endregion


    //region Notification

    /**
     * 通知を保存して通知する
     *
     * @param context コンテクスト
     * @param planId 計画識別子
     * @param patternId パターン識別子
     * @return 通知識別子
     */
    @Synchronized
    fun saveNotificationAndNotify(context: Context, planId: String, patternId: String):
            Int {
        // Returns -1 and saves nothing when the plan channel is disabled.
        if (!Notifier.isNotificationEnabled(context, Notifier.CHANNEL_PLAN)) {
            Log.w(mTag, "Notification disabled at Helper.saveNotificationAndNotify.")
            return -1
        }

        // use closes the Realm instance; copyFromRealm yields detached objects that stay readable
        // after the close.
        val notification = Realm.getDefaultInstance().use { realm ->
            val plan = realm.copyFromRealm(PlanApi.get(realm, planId))
            // Throws if the plan has no pattern with this id.
            val pattern = plan.patterns.firstOrNull { it.id == patternId }!!
            val app = App.getAlternative(plan.packageName)

            // 通知の作成
            val entity = Notification()
            entity.planId = planId
            entity.patternId = patternId
            entity.rule = pattern.rule
            entity.packageName = plan.packageName
            entity.title = app.label
            entity.label = plan.label
            // The id returned by save is used to read the stored record back, so the returned copy
            // carries whatever save filled in.
            val id = NotificationApi.save(realm, entity)

            // 通知の取得
            realm.copyFromRealm(NotificationApi.get(realm, id))
        }

        // 通知
        Notifier.run(context, notification)

        // 識別子の通知
        return notification.id
    }

    //endregion


    //region Logic

    /**
     * ディスプレイサイズを取得
     *
     * @return スクリーンサイズ
     */
    fun getDisplaySize(): Size {
        val metrics = Resources.getSystem().displayMetrics
        return Size(metrics.widthPixels, metrics.heightPixels)
    }

    /**
     * 最適なパディング値を得る
     *
     * @return 余白
     */
    fun getOptimumPaddingValue(): Int {
        val size = getDisplaySize()

        // リターンする
        return if (size.width > size.height && size.width > 1080)
            (size.width * 0.12f).toInt()
        else
            0
    }

    /**
     * 日付を文字列に変換
     *
     * @param date 日付
     * @return 日付の文字列
     */
    fun convertDateToString(date: Date?): String {
        // Null maps to an empty string, and convertStringToDate maps an empty string back to null.
        if (date == null)
            return ""

        // 入力フォーマットを特定
        val format = Application.applicationContext.getString(R.string.datetime_format_01)

        // フォーマッタの作成
        val formatter = SimpleDateFormat(format, Locale.getDefault())

        // 文字列に変換
        return formatter.format(date)
    }

    /**
     * 文字列を日付に変換
     *
     * @param str 日付の文字列
     * @return 日付
     */
    fun convertStringToDate(str: String): Date? {
        if (str.isEmpty())
            return null


        // 入力フォーマットを特定
        val format = Application.applicationContext.getString(R.string.datetime_format_01)

        // 日付に変換
        return SimpleDateFormat(format, Locale.getDefault()).parse(str)
    }

    /**
     * 通知無効の警告表示を切り替える
     *
     * @param context コンテクスト
     * @param view ビュー
     */
    fun toggleNotificationWarning(context: Context?, view: View?) {
        if (context == null)
            return

        val result = Notifier.isNotificationEnabled(context, Notifier.CHANNEL_PLAN)
        view?.apply {
            // When enabled, the warning is hidden and its listener cleared; otherwise it is shown
            // with a throttled listener that opens the plan channel settings.
            if (result) {
                visibility = View.GONE
                setOnClickListener(null)
            } else {
                setOnClickListener(debounce {
                    Notifier.openNotificationSettings(context, Notifier.CHANNEL_PLAN)
                })
                visibility = View.VISIBLE
            }
        }

    }

    /**
     *     ウェブを開く
     *
     * @param context コンテクスト
     * @param webContent ウェブ
     */
    fun openWeb(context: Context?, webContent: WebContent) {
        if (context == null)
            return

        // URLの組み立て
        val path = when (webContent) {
            WebContent.HELP -> "help"
            WebContent.FEEDBACK -> "feedback"
            WebContent.TERMS_OF_SERVICE -> "terms-of-service"
            WebContent.PRIVACY_POLICY -> "privacy-policy"
            else -> {
                ""
            }
        }
        // Only an exact Locale.JAPAN match yields "ja"; any other locale, including Japanese
        // without that country, yields "en".
        val lang = getLang()
        val url = "https://www.app-maker.example/${lang}/app/apps-reminder/${path}"

        val i = Intent(context, WebViewActivity::class.java)
        i.putExtra("url", url)
        context.startActivity(i)
    }

    /**
     * ジョブをキャンセルする
     *
     * @param job ジョブ
     */
    fun cancelJobIfNeeded(job: Job?) {
        // Null or already completed jobs are left alone.
        if (job != null) {
            if (!job.isCompleted) {
                job.cancel()
            }
        }
    }

    /**
     * 言語を得る
     *
     * @return 言語
     */
    private fun getLang(): String {
        return if (Locale.getDefault() == Locale.JAPAN) "ja" else "en"
    }

    //endregion

}
