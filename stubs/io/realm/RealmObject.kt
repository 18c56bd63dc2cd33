// Stand-in for Realm Java's io.realm.RealmObject, the base of the stored models.
package io.realm

abstract class RealmObject {
    /** The database that stores this object; null while it is unmanaged. */
    internal var store: Realm.Store? = null

    /** False once the stored object has been deleted. */
    internal var deleted = false

    val isValid: Boolean
        get() = !deleted

    /**
     * Needs no transaction here, unlike Realm.
     */
    fun deleteFromRealm() {
        val store = store ?: throw IllegalStateException("The object is not stored.")
        synchronized(store) {
            store.table(javaClass).remove(this)
            deleted = true
        }
    }
}
