// Stand-in for Realm Java's io.realm.RealmList: a plain MutableList of the models.
package io.realm

class RealmList<E> : ArrayList<E>()
