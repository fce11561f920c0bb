/*
 * Pairs the items of two lists by a caller-supplied match test and reports every outcome through
 * callbacks. Each first-list item takes the first still-unmatched second-list item it matches.
 * Once all first-list items are done, the leftovers are reported as extra. For example, with
 * equality, col1 [a, b] and col2 [b, c] give onMissing(a), onMatched(b, b) and then onExtra(c).
 */
package com.prilelia.android.foundation;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class ListMerger {

    public static interface MergeCallback<T1, T2>{
        boolean matches(T1 t1, T2 t2);

        void onMissing(T1 t1);

        void onMatched(T1 t1, T2 t2);

        void onExtra(T2 t2);
    }

    public static <T1, T2> void mergeLists(List<T1> col1, List<T2> col2, MergeCallback<T1, T2> mergeCallback) {
        List<T2> extra = new ArrayList<>(col2); // copy, so that matched items can be removed
        for (T1 t1 : col1) {
            boolean found = false;
            Iterator<T2> iterator = extra.iterator();
            while (iterator.hasNext()) {
                T2 t2 = iterator.next();
                if (mergeCallback.matches(t1, t2)) {
                    // Removing from the list behind the live iterator is safe only because the
                    // loop breaks straight after.
                    extra.remove(t2);
                    mergeCallback.onMatched(t1, t2);
                    found = true;
                    break;
                }
            }
            if (! found) {
                mergeCallback.onMissing(t1);
            }
        }
        for (T2 t2 : extra) {
            mergeCallback.onExtra(t2);
        }
    }
}
