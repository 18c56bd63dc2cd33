// Stand-in for Realm Java's io.realm.RealmResults: the stored objects that a query found.
package io.realm

class RealmResults<E> internal constructor(private val items: List<E>) : List<E> by items
