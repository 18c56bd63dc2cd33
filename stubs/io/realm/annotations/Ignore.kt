// Stand-in for Realm Java's io.realm.annotations.Ignore: a field that is neither stored nor copied.
package io.realm.annotations

@Target(AnnotationTarget.FIELD)
@Retention(AnnotationRetention.RUNTIME)
annotation class Ignore
