package com.prilelia.android.foundation;

/**
 * A sync could not be done.
 */
public class SyncException extends Exception {
}
