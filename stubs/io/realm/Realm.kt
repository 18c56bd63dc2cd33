// Stand-in for Realm Java (io.realm.Realm). Realm's native core is built for Android devices only and
// cannot load under Robolectric, so this is a small in-memory object database with the members that
// the app calls. The stored objects are the managed instances: what a transaction changes on them is
// the stored data.
package io.realm

import android.content.Context
import io.realm.annotations.Ignore
import io.realm.annotations.PrimaryKey
import java.io.Closeable
import java.lang.reflect.Field
import java.lang.reflect.Modifier
import java.util.Date
import java.util.concurrent.ConcurrentHashMap

class Realm private constructor(internal val store: Store) : Closeable {

    fun interface Transaction {
        fun execute(realm: Realm)
    }

    /** The stored objects of each model class. Every access holds the store's lock. */
    internal class Store {
        val tables = mutableMapOf<Class<*>, MutableList<RealmObject>>()

        fun table(clazz: Class<*>): MutableList<RealmObject> = tables.getOrPut(clazz) { mutableListOf() }
    }

    fun <E : RealmObject> where(clazz: Class<E>): RealmQuery<E> = RealmQuery(this, clazz)

    /** Runs under one lock; on an exception the changes made inside are undone and it is rethrown. */
    fun executeTransaction(transaction: Transaction) {
        synchronized(store) {
            val rollback = snapshot()
            try {
                transaction.execute(this)
            } catch (e: Throwable) {
                rollback()
                throw e
            }
        }
    }

    /**
     * Writes need no open transaction in this stub, unlike Realm, which throws outside one.
     */
    fun <E : RealmObject> createObject(clazz: Class<E>, primaryKeyValue: Any?): E {
        val obj = clazz.getDeclaredConstructor().newInstance()
        val key = primaryKey(clazz) ?: throw IllegalArgumentException("${clazz.name} has no primary key.")
        key.set(obj, primaryKeyValue)
        return add(obj)
    }

    fun <E : RealmObject> copyToRealm(obj: E): E = synchronized(store) { add(copy(obj) { copyToRealm(it) }) }

    fun <E : RealmObject> copyFromRealm(obj: E): E = synchronized(store) { copy(obj) { copyFromRealm(it) } }

    fun <E : RealmObject> copyFromRealm(objects: Iterable<E>): MutableList<E> =
        synchronized(store) { objects.mapTo(mutableListOf()) { copyFromRealm(it) } }

    fun deleteAll() {
        synchronized(store) {
            store.tables.values.forEach { table -> table.forEach { it.deleted = true } }
            store.tables.clear()
        }
    }

    /**
     * Does nothing in this stub, unlike Realm, where objects of a closed instance can no longer be
     * read.
     */
    override fun close() {}

    private fun <E : RealmObject> add(obj: E): E = synchronized(store) {
        val table = store.table(obj.javaClass)
        primaryKey(obj.javaClass)?.let { key ->
            require(table.none { key.get(it) == key.get(obj) }) { "Primary key ${key.get(obj)} already exists." }
        }
        obj.store = store
        table.add(obj)
        obj
    }

    /** A deep copy of the stored fields; each model in them is copied by [each]. */
    @Suppress("UNCHECKED_CAST")
    private fun <E : RealmObject> copy(obj: E, each: (RealmObject) -> RealmObject): E {
        val copy = obj.javaClass.getDeclaredConstructor().newInstance()
        for (field in fields(obj.javaClass)) {
            field.set(copy, when (val value = field.get(obj)) {
                is RealmList<*> -> value.mapTo(RealmList<Any?>()) { if (it is RealmObject) each(it) else it }
                is RealmObject -> each(value)
                is Date -> Date(value.time)
                else -> value
            })
        }
        return copy as E
    }

    /** Records the stored data and gives back the step that puts it back. */
    @Suppress("UNCHECKED_CAST")
    private fun snapshot(): () -> Unit {
        val tables = store.tables.mapValues { it.value.toList() }
        val undo = mutableListOf<() -> Unit>()
        for (obj in tables.values.flatten()) {
            val deleted = obj.deleted
            undo += { obj.deleted = deleted }
            for (field in fields(obj.javaClass)) {
                val value = field.get(obj)
                undo += { field.set(obj, value) }
                if (value is RealmList<*>) {
                    val items = value.toList()
                    undo += { (value as RealmList<Any?>).run { clear(); addAll(items) } }
                }
            }
        }
        return {
            store.tables.clear()
            tables.forEach { (clazz, items) -> store.table(clazz).addAll(items) }
            undo.forEach { it() }
        }
    }

    companion object {
        private var defaultStore: Store? = null
        private val fieldCache = ConcurrentHashMap<Class<*>, List<Field>>()

        /** Opens a new, empty default database for this application process. */
        fun init(context: Context) {
            defaultStore = Store()
        }

        fun getDefaultInstance(): Realm =
            Realm(defaultStore ?: throw IllegalStateException("Call Realm.init(context) first."))

        /** The stored fields of a model: its own and its superclasses' up to RealmObject, less @Ignore. */
        internal fun fields(clazz: Class<*>): List<Field> = fieldCache.getOrPut(clazz) {
            generateSequence(clazz) { it.superclass }
                .takeWhile { it != RealmObject::class.java }
                .flatMap { it.declaredFields.asSequence() }
                .filter { !Modifier.isStatic(it.modifiers) && !it.isAnnotationPresent(Ignore::class.java) }
                .onEach { it.isAccessible = true }
                .toList()
        }

        internal fun field(clazz: Class<*>, name: String): Field =
            fields(clazz).firstOrNull { it.name == name } ?: throw IllegalArgumentException("${clazz.name} has no field $name.")

        private fun primaryKey(clazz: Class<*>): Field? = fields(clazz).firstOrNull { it.isAnnotationPresent(PrimaryKey::class.java) }
    }
}
