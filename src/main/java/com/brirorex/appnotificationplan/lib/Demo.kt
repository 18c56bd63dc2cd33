/*
 * Builds demo content for the app. setUpInitData wipes the default Realm and, in one transaction,
 * writes three enabled plans with their patterns, then notification history rows generated from
 * each pattern's rule. testSaveNotificationHistoryAndNotify counts its calls under the object's
 * lock, and each call schedules a reset to zero 500 ms later. Only on the third or later call
 * inside that window does it pass the first plan that has a pattern to
 * Helper.saveNotificationAndNotify.
 */
package com.brirorex.appnotificationplan.lib

import android.content.Context
import android.util.Log
import com.brirorex.appnotificationplan.Application
import com.brirorex.appnotificationplan.R
import com.brirorex.appnotificationplan.api.PlanApi
import com.brirorex.appnotificationplan.model.Notification
import com.brirorex.appnotificationplan.model.Pattern
import com.brirorex.appnotificationplan.model.Plan
import com.google.firebase.crashlytics.FirebaseCrashlytics
import io.realm.Realm
import io.realm.RealmList
import java.util.Date
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * デモ用
 */
object Demo {

    private val mTag = this.javaClass.name

    /** testSaveNotificationHistoryAndNotifyを呼び出した回数カウント */
    private var mTestSaveNotificationHistoryAndNotifyCalledCount = 0

    /**
     * テスト用に履歴を保存および通知。
     *
     */
    @Synchronized
    fun testSaveNotificationHistoryAndNotify(context: Context?, plans: List<Plan>) {
        // The increment comes before the threshold check, so the current call counts. The method
        // locks the Demo instance, the same monitor the reset coroutine takes, so an increment and
        // a reset never interleave.
        mTestSaveNotificationHistoryAndNotifyCalledCount++
        val context2 = context ?: Application.applicationContext

        // 500ミリ秒後に呼び出し回数をリセットする
        val scope = CoroutineScope(Dispatchers.Default)
        // Every call starts its own reset, so the counter drops to zero 500 ms after the earliest
        // counted call. Calls at 0, 200 and 400 ms reach 3 and run; calls at 0, 300 and 600 ms do
        // not, because the reset at 500 ms brings the third call back to 1.
        scope.launch {
            delay(500)
            synchronized(this@Demo) { mTestSaveNotificationHistoryAndNotifyCalledCount = 0 }
        }

        // 短時間に3回以上呼び出された場合のみ実行する
        if (mTestSaveNotificationHistoryAndNotifyCalledCount < 3) {
            return
        }

        // パターンを持つ最初のプランについて、最初のパターンで履歴を保存して通知する
        if (plans.isNotEmpty()) {
            for (plan in plans) {
                // Plans without patterns are skipped, since there is no pattern id to pass.
                if (plan.patterns.size > 0) {
                    try {
                        val planId = plan.id
                        val patternId = plan.patterns.first().id
                        Helper.saveNotificationAndNotify(context2, planId, patternId)
                    } catch (e: Exception) {
                        // A failure is logged and sent to Crashlytics instead of thrown, so the
                        // caller never sees it.
                        Log.e(this.mTag, e.message, e)
                        FirebaseCrashlytics.getInstance().recordException(e)
                    }
                    // The break sits outside the try, so at most one plan is handled per call,
                    // even when the save throws.
                    break
                }
            }
        }
    }

    /**
     * デモ用初期データ作成。
     *
     * テーブルを空にしてから実行する。
     */
    fun setUpInitData(context: Context) {
        // use closes the Realm when the block ends. executeTransaction commits the wipe and every
        // insert together, or none of them if the block throws.
        Realm.getDefaultInstance().use { realm ->
            realm.executeTransaction {
                // テーブルを空にする
                it.deleteAll()

                // Plan
                val current = Date()
                var copyPattern: Pattern
                var pattern: Pattern
                var patterns: RealmList<Pattern>

                val id1 = UUID.randomUUID().toString()
                pattern = Pattern()
                pattern.id = UUID.randomUUID().toString()
                pattern.rule = "* 21 * * * 0"
                // copyToRealm returns the managed copy, and that copy, not the plain Pattern, goes
                // into the list given to the plan.
                copyPattern = it.copyToRealm(pattern)
                patterns =  RealmList()
                patterns.add(copyPattern)
                pattern = Pattern()
                pattern.id = UUID.randomUUID().toString()
                pattern.rule = "15 12 * * 4 0"
                copyPattern = it.copyToRealm(pattern)
                patterns.add(copyPattern)
                val plan1 = it.createObject(Plan::class.java, id1)
                plan1.packageName = "com.google.android.youtube"
                plan1.enabled = true
                plan1.label = context.getString(R.string.demo_label_1)
                plan1.expanded = true
                plan1.order = 1
                plan1.logicalDeletedAt = null
                plan1.createdAt = current
                plan1.updatedAt = current
                plan1.patterns = patterns

                val id2 = UUID.randomUUID().toString()
                pattern = Pattern()
                pattern.id = UUID.randomUUID().toString()
                pattern.rule = "* 8 * * * 0"
                copyPattern = it.copyToRealm(pattern)
                // A fresh list per plan keeps one plan's patterns out of the next: plans 1 and 2
                // get two patterns each, plan 3 gets one.
                patterns =  RealmList()
                patterns.add(copyPattern)
                pattern = Pattern()
                pattern.id = UUID.randomUUID().toString()
                pattern.rule = "30 18 * * 2 0"
                copyPattern = it.copyToRealm(pattern)
                patterns.add(copyPattern)
                val plan2 = it.createObject(Plan::class.java, id2)
                plan2.packageName = "com.google.android.gm"
                plan2.enabled = true
                plan2.label = context.getString(R.string.demo_label_2)
                plan2.expanded = true
                plan2.order = 2
                plan2.logicalDeletedAt = null
                plan2.createdAt = current
                plan2.updatedAt = current
                plan2.patterns = patterns

                val id3 = UUID.randomUUID().toString()
                pattern = Pattern()
                pattern.id = UUID.randomUUID().toString()
                pattern.rule = "0 15 * * * 0"
                copyPattern = it.copyToRealm(pattern)
                patterns =  RealmList()
                patterns.add(copyPattern)
                val plan3 = it.createObject(Plan::class.java, id3)
                plan3.packageName = "com.google.android.apps.maps"
                plan3.enabled = true
                plan3.label = context.getString(R.string.demo_label_3)
                plan3.expanded = true
                plan3.order = 3
                plan3.logicalDeletedAt = null
                plan3.createdAt = current
                plan3.updatedAt = current
                plan3.patterns = patterns

                // Notification
                var cnt = 1

                // Reads back the plans written above inside the same transaction, so the
                // notification loop sees them.
                val plans = PlanApi.list(realm)
                for (plan in plans) {
                    // Here pattern is each stored pattern of the plan, not the local built above.
                    for (pattern in plan.patterns) {
                        val alternativeApplication = App.getAlternative(plan.packageName)

                        for (operatedTime in Analyzer.list(Analyzer.parse(pattern.rule),2)) {
                            // cnt is the notification primary key, starting at 1 and rising across
                            // all plans and patterns, so keys never repeat in this run. The
                            // earlier deleteAll keeps them clear of old rows.
                            val notification = it.createObject(Notification::class.java, cnt)
                            notification.planId = plan.id
                            notification.patternId = pattern.id
                            notification.rule = pattern.rule
                            // The multiple-of-6 test comes first because every multiple of 6 is
                            // also a multiple of 3. So cnt 3 and 9 give EDIT, 6 and 12 give
                            // DELETE, and all others give LAUNCH.
                            notification.action = if ((cnt % 6) == 0) Notification.ACTION_DELETE else if ((cnt % 3) == 0) Notification.ACTION_EDIT else Notification.ACTION_LAUNCH
                            notification.title = alternativeApplication.label
                            notification.label = plan.label
                            notification.operatedAt = operatedTime
                            notification.packageName = plan.packageName
                            notification.logicalDeletedAt = null
                            // Creation and update times copy the operated time rather than the
                            // current time used for plans, so each history row is stamped with its
                            // own time.
                            notification.createdAt = operatedTime
                            notification.updatedAt = operatedTime
                            cnt++
                        }
                    }
                }
            }
        }
    }
}
