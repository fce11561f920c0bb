/*
 * Wraps a single item in a new mutable ArrayList, so the caller can add more items to the result.
 */
package com.prilelia.android.model;

import java.util.ArrayList;
import java.util.List;

public class ModelUtils {
    /** A new list that holds the one item. */
    public static <T> List<T> toList(T item) {
        List<T> list = new ArrayList<>();
        list.add(item);
        return list;
    }
}
