package app.mapview

/**
 * Base class for the entry set of a map; membership and removal are delegated to
 * [containsEntry] and [removeEntry].
 */
public abstract class MapEntrySet<E : Map.Entry<K, V>, K, V> : AbstractMutableSet<E>() {

    abstract fun containsEntry(element: Map.Entry<K, V>): Boolean
    abstract fun removeEntry(element: Map.Entry<*, *>): Boolean

    final override fun remove(element: E): Boolean {
        // With erased generics a non-entry element can still reach this method. Such elements are
        // reported as not removed.
        if (element !is Map.Entry<*, *>) return false
        return removeEntry(element)
    }

    final override fun contains(element: E): Boolean {
        return containsEntry(element)
    }
}
