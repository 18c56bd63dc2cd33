/*
 * Models a Realm-stored notification plan for one package, with its list of patterns and display
 * flags. The next notification time is computed lazily from the plan's first pattern and cached in
 * a field that is not persisted. clearState drops that cache, and replace calls it after copying
 * another plan's fields. toBundle and restore move the plan and a given pattern list through a
 * Bundle, storing the patterns as three parallel arrays.
 */
package com.brirorex.appnotificationplan.model

import android.os.Bundle
import android.util.Log

import com.brirorex.appnotificationplan.api.PlanApi
import com.brirorex.appnotificationplan.lib.Analyzer
import com.brirorex.appnotificationplan.lib.Helper

import io.realm.RealmList
import io.realm.RealmObject
import io.realm.annotations.Ignore
import io.realm.annotations.PrimaryKey

import java.util.Date

open class Plan : RealmObject() {
    @PrimaryKey var id = ""
    var packageName = ""
    var label = ""
    var enabled = true
    var patterns = RealmList<Pattern>()
    var energySaving = false
    var expanded = false
    var order = -1
    var logicalDeletedAt: Date? = null
    var createdAt: Date? = null
    var updatedAt: Date? = null

    // 次回通知予定時刻
    @Ignore
    var first : Date? = null
        /**
         * The value is computed only while the cached field is null, so a null result or a caught
         * exception leads to a new attempt on the next read. Synchronized so concurrent reads do
         * not both compute and assign the field.
         */
        @Synchronized get() {
            if (field == null) {
                try {
                    val firstPattern = PlanApi.firstPattern(this)
                    field = if (firstPattern != null) Analyzer.first(Analyzer.parse(firstPattern.rule)) else null
                } catch (e: Exception) {
                    // A failure is logged and first stays null instead of being thrown to the
                    // caller.
                    Log.w(mTag, e.message, e)
                }
            }
            return field
        }


    @Ignore
    private val mTag = this.javaClass.name


    /**
     * Clears this plan's cache and each pattern's cache, so the next read of first recomputes from
     * the current rule.
     */
    @Synchronized
    fun clearState() {
        this.first = null
        this.patterns.forEach { pattern ->
            pattern.clearState()
        }
    }


    // ToDo : Serializeble, Parcelizeのほうがよい
    // Planのデータを保持するためにBundleに変換
    companion object {
        /**
         * Stores the patterns passed in, not plan.patterns. Element i of patternId, patternEnabled
         * and patternRule all describe the same pattern.
         */
        fun toBundle(plan: Plan, patterns: List<Pattern>): Bundle {
            val bundle = Bundle()
            bundle.putString("id", plan.id)
            bundle.putString("packageName", plan.packageName)
            bundle.putString("label", plan.label)
            bundle.putBoolean("enabled", plan.enabled)
            bundle.putBoolean("energySaving", plan.energySaving)
            bundle.putBoolean("expanded", plan.expanded)
            bundle.putInt("order", plan.order)

            bundle.putString("logicalDeletedAt", Helper.convertDateToString(plan.logicalDeletedAt))
            bundle.putString("createdAt", Helper.convertDateToString(plan.createdAt))
            bundle.putString("updatedAt", Helper.convertDateToString(plan.updatedAt))

            bundle.putStringArray("patternId", patterns.map { element -> element.id }.toTypedArray())
            bundle.putBooleanArray("patternEnabled", patterns.map { element -> element.enabled }.toBooleanArray())
            bundle.putStringArray("patternRule", patterns.map { element -> element.rule }.toTypedArray())
            return bundle
        }

        /**
         * A null bundle yields a plan with the declared defaults, for example enabled true and
         * order -1.
         */
        fun restore(bundle: Bundle?): Plan {
            val plan = Plan()
            if (bundle == null) {
                return plan
            }
            plan.id = bundle.getString("id") ?: ""
            plan.packageName = bundle.getString("packageName") ?: ""
            plan.label = bundle.getString("label") ?: ""
            // Bundle returns false or 0 for a missing key, so an absent "order" restores as 0, not
            // -1.
            plan.enabled = bundle.getBoolean("enabled")
            plan.energySaving = bundle.getBoolean("energySaving")
            plan.expanded = bundle.getBoolean("expanded")
            plan.order = bundle.getInt("order")
            plan.logicalDeletedAt =
                Helper.convertStringToDate(bundle.getString("logicalDeletedAt") ?: "")
            plan.createdAt =
                Helper.convertStringToDate(bundle.getString("createdAt") ?: "")
            plan.updatedAt =
                Helper.convertStringToDate(bundle.getString("updatedAt") ?: "")


            val patternId = bundle.getStringArray("patternId") ?: emptyArray()
            val patternEnabled = bundle.getBooleanArray("patternEnabled") ?: booleanArrayOf()
            val patternRule = bundle.getStringArray("patternRule") ?: emptyArray()

            val patterns = RealmList<Pattern>()
            // Loops over patternId's length, so the enabled and rule arrays must be at least as
            // long, as toBundle writes them.
            for (i in patternId.indices) {
                val pattern = Pattern()
                pattern.id = patternId[i]
                pattern.enabled = patternEnabled[i]
                pattern.rule = patternRule[i]
                patterns.add(pattern)
            }
            plan.patterns = patterns

            return plan
        }
    }

    @Synchronized
    fun replace(plan: Plan) {
        this.id = plan.id
        this.packageName = plan.packageName
        this.label = plan.label
        this.enabled = plan.enabled
        this.patterns = plan.patterns
        this.energySaving = plan.energySaving
        this.expanded = plan.expanded
        this.order = plan.order
        this.logicalDeletedAt = plan.logicalDeletedAt
        this.createdAt = plan.createdAt
        this.updatedAt = plan.updatedAt
        // Called last, so the cached first is rebuilt from the newly assigned patterns rather than
        // the old ones.
        this.clearState()
    }
}
