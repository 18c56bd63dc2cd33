/*
 * Stores, reads and removes Plan records in Realm, together with their Pattern lists. Each write
 * runs in a @Synchronized method inside a Realm transaction. Within that transaction it passes the
 * changed plan to Scheduler.scheduling before commit. Live plans and trashed plans are told apart
 * only by whether logicalDeletedAt is set. firstPattern picks the enabled pattern of a live,
 * enabled plan that Analyzer dates earliest.
 */
package com.brirorex.appnotificationplan.api

import com.brirorex.appnotificationplan.lib.Analyzer
import com.brirorex.appnotificationplan.lib.Scheduler
import com.brirorex.appnotificationplan.model.Pattern
import com.brirorex.appnotificationplan.model.Plan
import io.realm.Realm
import io.realm.RealmList
import io.realm.Sort
import io.realm.kotlin.where
import java.util.Date
import java.util.UUID

object PlanApi {
  /**
   * Sorted by order ascending; plans with equal order show newest first.
   */
  fun list(realm: Realm) = realm.where<Plan>()
    .isNull("logicalDeletedAt")
    .sort(arrayOf("order", "createdAt"), arrayOf(Sort.ASCENDING, Sort.DESCENDING))
    .findAll()

  fun trash(realm: Realm) = realm.where<Plan>()
    .isNotNull("logicalDeletedAt")
    .sort(arrayOf("logicalDeletedAt"), arrayOf(Sort.DESCENDING))
    .findAll()

  /**
   * Throws NullPointerException when nothing matches; by default a trashed plan counts as missing.
   */
  fun get(realm: Realm, id: String, isIgnoreLogicalDeleted: Boolean = true): Plan {
    val query = realm.where<Plan>()
    if (isIgnoreLogicalDeleted) query.isNull("logicalDeletedAt")
    return query.equalTo("id", id).findFirst()!!
  }

  @Synchronized
  fun save(realm: Realm, plan: Plan, patterns: List<Pattern>): String {
    val now = Date()
    // An empty id marks an unsaved plan, so a fresh UUID is made and createdAt is set only in that
    // case.
    val isNew = plan.id.isEmpty()
    val id = if (isNew) UUID.randomUUID().toString() else plan.id
    realm.executeTransaction { r ->
      val p = if (isNew) {
        r.createObject(Plan::class.java, id).also {
          it.createdAt = now
        }
      } else {
        r.where<Plan>().equalTo("id", id).findFirst()!!
      }
      p.packageName = plan.packageName
      p.enabled = plan.enabled
      p.energySaving = plan.energySaving
      p.label = plan.label
      p.expanded = plan.expanded
      p.order = plan.order
      p.logicalDeletedAt = plan.logicalDeletedAt
      p.updatedAt = now
      // Patterns are replaced wholesale: each is copied into Realm and the new list supersedes the
      // old one.
      val ps = RealmList<Pattern>()
      patterns.forEach { ps.add(r.copyToRealm(it)) }
      p.patterns = ps
      Scheduler.scheduling(p)
    }
    return id
  }

  @Synchronized
  fun savePattern(realm: Realm, id: String, pattern: Pattern): String {
    realm.executeTransaction { r ->
      val plan = r.where<Plan>().equalTo("id", id).findFirst()!!
      // An unknown pattern id changes no pattern, yet updatedAt still moves and scheduling still
      // runs.
      val pp = plan.patterns.firstOrNull { it.id == pattern.id }
      pp?.rule = pattern.rule
      pp?.enabled = pattern.enabled
      plan.updatedAt = Date()
      Scheduler.scheduling(plan)
    }
    return id
  }

  @Synchronized
  fun delete(realm: Realm, id: String): String {
    realm.executeTransaction { r ->
      val plan = r.where<Plan>().equalTo("id", id).findFirst()!!
      // Scheduling runs before deleteFromRealm, while the managed object is still valid.
      Scheduler.scheduling(plan)
      plan.deleteFromRealm()
    }
    return id
  }

  @Synchronized
  fun logicalDelete(realm: Realm, id: String): String {
    realm.executeTransaction { r ->
      val plan = r.where<Plan>().equalTo("id", id).findFirst()!!
      plan.logicalDeletedAt = Date()
      Scheduler.scheduling(plan)
    }
    return id
  }

  @Synchronized
  fun undoLogicalDelete(realm: Realm, id: String): String {
    realm.executeTransaction { r ->
      val plan = r.where<Plan>().equalTo("id", id).findFirst()!!
      plan.logicalDeletedAt = null
      Scheduler.scheduling(plan)
    }
    return id
  }

  fun firstPattern(plan: Plan): Pattern? {
    return firstPattern(plan.enabled, plan.logicalDeletedAt, plan.patterns)
  }

  // Enabled pattern whose next occurrence comes earliest
  private fun firstPattern(
    planEnabled: Boolean,
    logicalDeletedAt: Date?,
    patterns: List<Pattern>
  ): Pattern? {
    if (
      !planEnabled ||
      logicalDeletedAt != null ||
      patterns.isEmpty()
    ) return null
    return patterns.asSequence().filter { it.enabled }.map {
      Pair(it, Analyzer.first(Analyzer.parse(it.rule)))
    }.sortedWith(compareBy(nullsLast()) { it.second?.time }).toList().let {
      if (it.isEmpty()) null else it.first().first
    }
  }
}
