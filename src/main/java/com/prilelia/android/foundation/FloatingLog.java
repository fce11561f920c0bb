/*
 * Static front end over one shared log buffer for floating messages: log appends an MSG entry,
 * clear empties it, and getEntries resolves each stored category number back to a
 * FloatingLogCategory constant.
 */
package com.prilelia.android.foundation;

import java.util.List;

public class FloatingLog {

	private static LogBuffer<FloatingLogCategory> buffer = new LogBuffer<>(500, true,
			LogBuffer.LogChannel.FLOATING,
			false);
	
	public static void log(String text) {
		buffer.addEntry(FloatingLogCategory.MSG, text);
	}
	
	public static void clear() {
		buffer.clear();
	}

	public static List<LogBuffer<FloatingLogCategory>.Entry> getEntries() {
		return buffer.getEntries(new LogBuffer.CategoryResolver(){
			@Override
			public Enum getCategory(int category) {
				// The int is used as an index into values(), so a number outside the enum's range
				// throws.
				return FloatingLogCategory.values()[category];
			}}
		);
	}
}
