package core.util;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A least recently used cache that holds strong references to values up to a limited total size. Each value is
 * identified by a key. When a value is accessed it becomes the most recently used value. When a value is
 * added and the cache is full the least recently used values are removed to make room.
 */
public class LruSizeCache<T, Y>
{
    /**
     * Access order: get() and put() move an entry to the end, so iteration starts at the least
     * recently used entry.
     */
    private final LinkedHashMap<T, Y> map = new LinkedHashMap<>(100, 0.75f, true);

    private final int initialSize;
    private int currentSize = 0;
    private int maxSize;

    public LruSizeCache(int size)
    {
        this.initialSize = size;
        this.maxSize = size;
    }

    /**
     * Adds the value and returns the value previously stored under the key. A value that alone reaches
     * the maximum size is evicted at once and null is returned.
     */
    public Y put(T key, Y bt)
    {
        // With the default size of 1, a maxSize of 1 rejects every value. A rejected value leaves
        // any older value under the key in place.
        if(getItemSize(bt) >= maxSize)
        {
            onItemEvicted(key, bt);
            return null;
        }

        final Y value = map.put(key, bt);
        if(bt != null)
        {
            currentSize += getItemSize(bt);
        }

        // The replaced value's size is subtracted. onItemEvicted is not called for it, and
        // remove() does not call it either.
        if(value != null)
        {
            currentSize -= getItemSize(value);
        }

        evictToLimit();
        return value;
    }

    public Y remove(T key)
    {
        Y value = map.remove(key);
        if(value != null)
        {
            currentSize -= getItemSize(value);
        }

        return value;
    }

    /**
     * Evicts from the least recently used end. currentSize must match the entries, so getItemSize
     * must return the same size for a value every time.
     */
    protected void trimToSize(int size)
    {
        while(currentSize > size)
        {
            Iterator<Map.Entry<T, Y>> iterator = map.entrySet().iterator();
            Map.Entry<T, Y> last = iterator.next();
            Y value = last.getValue();
            currentSize -= getItemSize(value);
            T key = last.getKey();
            map.remove(key);
            onItemEvicted(key, value);
        }
    }

    private void evictToLimit()
    {
        trimToSize(maxSize);
    }

    public void clearMemory()
    {
        trimToSize(0);
    }

    public Y get(T key)
    {
        Y item = map.get(key);
        return item;
    }

    public int getCurrentSize()
    {
        return currentSize;
    }

    /**
     * The default counts entries: maxSize 3 keeps three values, and a fourth put evicts the least
     * recently used one.
     */
    protected int getItemSize(Y btimap)
    {
        return 1;
    }


    protected void onItemEvicted(T keys, Y byeBye)
    {
    }
}
