/*
 * Its single constant MSG has ordinal 0, the value LogBuffer stores.
 */
package com.prilelia.android.foundation;

/** Categories of the backup log's entries (BackupLog). */
public enum BackupLogCategory {
    MSG
}
