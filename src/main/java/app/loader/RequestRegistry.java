/*
 * Maps a pair of model class and resource class to its RequestSource. get returns the shared
 * EmptyRequest when nothing, or null, is stored for the pair, so callers never receive null.
 */
package app.loader;

import java.util.HashMap;
import java.util.Map;

import core.util.ClassKey;

public class RequestRegistry {
    /**
     * A single key object is reused for every lookup. It is filled and used only while its own
     * monitor is held, so concurrent get calls cannot overwrite each other's key mid-lookup.
     */
    private static final ClassKey keyLock = new ClassKey();
    private final Map<ClassKey, RequestSource<?, ?>> registry = new HashMap<>();

    @SuppressWarnings("unchecked")
    public <T, Z> RequestSource<T, Z> get(Class<T> modelClass, Class<Z> resourceClass) {
        RequestSource<T, Z> result;
        synchronized (keyLock) {
            keyLock.set(modelClass, resourceClass);
            result = (RequestSource<T, Z>) registry.get(keyLock);
        }

        if (result == null) {
            result = (RequestSource<T, Z>) EmptyRequest.<T, Z>empty();
        }

        return result;
    }

    public <T, Z> void put(Class<T> modelClass, Class<Z> resourceClass, RequestSource<T, Z> requestSource) {
        registry.put(new ClassKey(modelClass, resourceClass), requestSource);
    }
 }
