/*
 * Reads and writes Notification records in Realm, where a record with a non-null logicalDeletedAt
 * counts as deleted but is not removed. list and get read records that are not deleted by default,
 * while save, logicalDelete and undoLogicalDelete each change data inside one Realm transaction.
 * save calls getNextId inside that same transaction, so reading the highest id and creating the
 * object happen together. The writing methods are @Synchronized on the object, so calls from
 * different threads run one at a time.
 */
package com.brirorex.appnotificationplan.api

import com.brirorex.appnotificationplan.model.Notification
import io.realm.Realm
import io.realm.RealmResults
import io.realm.Sort
import java.util.Date

object NotificationApi {

    /**
     * 一覧リストを取得する
     * @param realm Realmインスタンス
     *
     * @return 端末に保存された予定履歴一覧
     */
    fun list(realm: Realm): RealmResults<Notification> {
        // Newest records come first by createdAt, and logically deleted records are left out.
        return realm
                .where(Notification::class.java)
                .isNull("logicalDeletedAt")
                .sort("createdAt", Sort.DESCENDING)
                .findAll()
    }

    /**
     * IDを指定して1件取得する
     *
     * @param realm Realmインスタンス
     * @param id ID
     * @param isIgnoreLogicalDeleted 論理削除済みのレコードを除外するかどうか
     * @return 取得したデータ
     */
    fun get(realm: Realm, id: Int, isIgnoreLogicalDeleted: Boolean = true): Notification {
        var query = realm.where(Notification::class.java)
        // With the default true, a logically deleted record is filtered out, and the !! below then
        // throws if no matching record remains.
        if (isIgnoreLogicalDeleted) query = query.isNull("logicalDeletedAt")
        return query
                .equalTo("id", id)
                .findFirst()!!
    }

    /**
     * データを1件保存する
     *
     * @param realm Realmインスタンス
     * @param notification 保存するデータ
     * @return 保存したデータのID
     */
    @Synchronized
    fun save(realm: Realm, notification: Notification): Int {
        // An id of 0 marks an unsaved record. Any other id updates the existing row, and
        // findFirst()!! throws if that id does not exist.
        val isNew = notification.id == 0
        // savedId is set inside the transaction lambda so it can be returned after the transaction
        // commits.
        var savedId = -1
        realm.executeTransaction { r ->
            val id = if (isNew) getNextId(r) else notification.id
            savedId = id

            val now = Date()
            val target: Notification
            if (isNew) {
                target = r.createObject(Notification::class.java, id)
                // createdAt is set only when the record is created, so updates keep the first
                // value while updatedAt is refreshed.
                target.createdAt = now
            } else {
                target = r.where(Notification::class.java).equalTo("id", id).findFirst()!!
            }
            target.planId = notification.planId
            target.patternId = notification.patternId
            target.rule = notification.rule
            target.action = notification.action
            target.packageName = notification.packageName
            target.title = notification.title
            target.label = notification.label
            target.operatedAt = notification.operatedAt
            // Because logicalDeletedAt is copied too, a save can also delete or restore a record.
            target.logicalDeletedAt = notification.logicalDeletedAt
            target.updatedAt = now
        }
        return savedId
    }

    /**
     * データを1件論理削除する
     *
     * @param realm Realmインスタンス
     * @param id 論理削除したいデータのID
     */
    @Synchronized
    fun logicalDelete(realm: Realm, id: Int): Int {
        realm.executeTransaction { r ->
            val notification = r
                    .where(Notification::class.java)
                    .equalTo("id", id)
                    .findFirst()!!
            notification.logicalDeletedAt = Date()
        }
        return id
    }

    /**
     * データを1件論理削除したものを取り消す
     *
     * @param realm Realmインスタンス
     * @param id 論理削除を取り消したいデータのID
     */
    @Synchronized
    fun undoLogicalDelete(realm: Realm, id: Int): Int {
        realm.executeTransaction { r ->
            val notification = r
                    .where(Notification::class.java)
                    .equalTo("id", id)
                    .findFirst()!!
            notification.logicalDeletedAt = null
        }
        return id
    }

    /**
     * クライアントが保持するID値の最大値を取得して 1 増やす（新規登録時に利用するID）
     * @param realm Realmインスタンス
     * @return 新しくデータを登録するためのID
     */
    @Synchronized
    private fun getNextId(realm: Realm): Int {
        val currentId = realm
                .where(Notification::class.java)
                .max("id")
        // An empty table gives a null max, so the first id is 1. If the max is 7, the next id is
        // 8.
        return if (currentId != null) currentId.toInt() + 1 else 1
    }
}
