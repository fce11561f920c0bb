/*
 * Combines two classes into one key. equals compares them by identity, and hashCode hashes the
 * same pair, so equal keys hash alike.
 */
package core.util;

import java.util.Objects;

/**
 * Key made of two classes, equal when both classes are equal.
 */
public class ClassKey {
    private Class<?> first;
    private Class<?> second;

    public ClassKey() {
    }

    public ClassKey(Class<?> first, Class<?> second) {
        set(first, second);
    }

    /**
     * A key must not be changed through set while it sits in a hash map, because its hash code
     * would change and lookups would miss it.
     */
    public void set(Class<?> first, Class<?> second) {
        this.first = first;
        this.second = second;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof ClassKey)) {
            return false;
        }
        ClassKey other = (ClassKey) o;
        // Identity suits Class objects, and a null field matches only null.
        return first == other.first && second == other.second;
    }

    @Override
    public int hashCode() {
        return Objects.hash(first, second);
    }
}
