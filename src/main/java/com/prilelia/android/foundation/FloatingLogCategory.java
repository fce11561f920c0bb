/*
 * Its single constant MSG has ordinal 0, which LogBuffer saves for each entry.
 */
package com.prilelia.android.foundation;

/** Categories of the floating log's entries (FloatingLog). */
public enum FloatingLogCategory {
    MSG
}
