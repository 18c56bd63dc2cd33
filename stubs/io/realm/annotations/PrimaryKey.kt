// Stand-in for Realm Java's io.realm.annotations.PrimaryKey (Realm's native core cannot load under Robolectric).
package io.realm.annotations

@Target(AnnotationTarget.FIELD)
@Retention(AnnotationRetention.RUNTIME)
annotation class PrimaryKey
