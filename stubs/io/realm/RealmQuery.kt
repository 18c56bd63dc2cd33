// Stand-in for Realm Java's io.realm.RealmQuery over the in-memory database of Realm.kt. A query
// changes in place and returns itself; fields are read by name from the model's fields.
package io.realm

class RealmQuery<E : RealmObject> internal constructor(private val realm: Realm, private val clazz: Class<E>) {
    private val conditions = mutableListOf<(E) -> Boolean>()
    private var comparator: Comparator<E>? = null

    fun isNull(fieldName: String): RealmQuery<E> = apply { conditions += { value(it, fieldName) == null } }

    fun isNotNull(fieldName: String): RealmQuery<E> = apply { conditions += { value(it, fieldName) != null } }

    fun equalTo(fieldName: String, value: String?): RealmQuery<E> = apply { conditions += { value(it, fieldName) == value } }

    fun equalTo(fieldName: String, value: Int?): RealmQuery<E> = apply { conditions += { value(it, fieldName) == value } }

    fun sort(fieldName: String, sortOrder: Sort): RealmQuery<E> = sort(arrayOf(fieldName), arrayOf(sortOrder))

    @Suppress("UNCHECKED_CAST")
    fun sort(fieldNames: Array<String>, sortOrders: Array<Sort>): RealmQuery<E> = apply {
        comparator = Comparator { a, b ->
            for (i in fieldNames.indices) {
                val result = compareValues(value(a, fieldNames[i]) as Comparable<Any>?, value(b, fieldNames[i]) as Comparable<Any>?)
                if (result != 0) return@Comparator if (sortOrders[i] == Sort.ASCENDING) result else -result
            }
            0
        }
    }

    /**
     * Gives a fixed list taken at this moment, unlike Realm, whose RealmResults are live and
     * follow later changes to the data.
     */
    fun findAll(): RealmResults<E> = synchronized(realm.store) { RealmResults(matches()) }

    fun findFirst(): E? = synchronized(realm.store) { matches().firstOrNull() }

    fun max(fieldName: String): Number? = synchronized(realm.store) {
        matches().mapNotNull { value(it, fieldName) as Number? }.maxByOrNull { it.toDouble() }
    }

    private fun matches(): List<E> {
        val items = realm.store.table(clazz).map { clazz.cast(it)!! }.filter { item -> conditions.all { it(item) } }
        return comparator?.let { items.sortedWith(it) } ?: items
    }

    private fun value(item: E, fieldName: String): Any? = Realm.field(clazz, fieldName).get(item)
}
