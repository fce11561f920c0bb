/*
 * Keeps the entity class that a cache of stored rows is for.
 */
package com.prilelia.android.persistency;

/** An in-memory cache of the stored rows of one entity class. */
public class CacheBase<T> {
    private final Class<T> entityClass;

    public CacheBase(Class<T> entityClass) {
        this.entityClass = entityClass;
    }
}
