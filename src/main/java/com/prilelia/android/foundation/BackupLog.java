/*
 * Static front end over one shared log buffer for backup messages: log appends an MSG entry, clear
 * empties it, and getEntries resolves each stored category number back to a BackupLogCategory
 * constant.
 */
package com.prilelia.android.foundation;

import java.util.List;

public class BackupLog {

	private static LogBuffer<BackupLogCategory> buffer = new LogBuffer<BackupLogCategory>(500, true,
			LogBuffer.LogChannel.BACKUP,
			false);
	
	public static void log(String text) {
		buffer.addEntry(BackupLogCategory.MSG, text);
	}
	
	public static void clear() {
		buffer.clear();
	}

	public static List<LogBuffer<BackupLogCategory>.Entry> getEntries() {
		return buffer.getEntries(new LogBuffer.CategoryResolver(){
			@Override
			public Enum getCategory(int category) {
				// The int is used as an index into values(), so a number outside the enum's range
				// throws.
				return BackupLogCategory.values()[category];
			}}
		);
	}
}
