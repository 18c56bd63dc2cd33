/*
 * Realm model for one notification record, tied to a plan and pattern by their string ids and
 * keyed by an integer primary key. The action field holds one of the companion's string constants
 * and defaults to ACTION_NONE. The date fields are nullable and start unset.
 */
package com.brirorex.appnotificationplan.model

import io.realm.RealmObject
import io.realm.annotations.PrimaryKey
import java.util.Date

open class Notification : RealmObject() {
    @PrimaryKey
    var id: Int = 0
    var planId: String = ""
    var patternId: String = ""
    var rule: String = ""
    var action: String = ACTION_NONE
    var packageName: String = ""
    var title: String = ""
    var label: String = ""
    var operatedAt: Date? = null
    var logicalDeletedAt: Date? = null
    var createdAt: Date? = null
    var updatedAt: Date? = null

    companion object {
        const val ACTION_NONE = "none"
        const val ACTION_LAUNCH = "launch"
        const val ACTION_EDIT = "edit"
        const val ACTION_DELETE = "delete"
    }
}
