/*
 * Realm model for one pattern of a plan, holding its rule string. The parsed item, translated text
 * and first date are @Ignore'd, so they are never persisted. Each is computed through Analyzer on
 * first read and then cached. Changing rule does not reset these caches, so clearState must be
 * called to recompute them.
 */
package com.brirorex.appnotificationplan.model

import com.brirorex.appnotificationplan.lib.Analyzer
import io.realm.RealmObject
import io.realm.annotations.Ignore
import java.util.Date

open class Pattern : RealmObject() {
    var id: String = ""
    var enabled: Boolean = true
    var rule: String = ""

    // Computed lazily from the parsed rule
    @Ignore
    var translated: String? = null
        @Synchronized
        get() {
            // If parsing yields null, this stays null and parsing is retried on the next read.
            if (field == null) parsed?.let { i ->
                field = Analyzer.translate(i)
            }
            return field
        }

    // Computed lazily from the parsed rule
    @Ignore
    var first: Date? = null
        @Synchronized
        get() {
            if (field == null) parsed?.let {
                field = Analyzer.first(it)
            }
            return field
        }

    @Ignore
    private var parsed: Analyzer.Item? = null
        @Synchronized
        get() {
            if (field == null) field = Analyzer.parse(rule)
            return field
        }

    /**
     * Clearing parsed first means the next reads of first and translated re-parse the current
     * rule.
     */
    @Synchronized
    fun clearState() {
        parsed = null
        first = null
        translated = null
    }
}
