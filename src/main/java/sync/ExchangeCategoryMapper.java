/*
 * Splits the stored string into names, and joins names back into that string.
 */
package sync;

import java.util.ArrayList;
import java.util.List;

/**
 * Exchange category names as the app stores them: one string, the names separated by commas
 * (Exchange allows no comma in a category name).
 */
public class ExchangeCategoryMapper {

	/** The names in the stored string, trimmed, without empty ones. */
	public static List<String> toCategoryList(String stored) {
		List<String> names = new ArrayList<>();
		if (stored != null) {
			// split drops trailing empty pieces and the check below drops blank ones: " Red,
			// ,Blue," gives [Red, Blue], and null gives an empty list.
			for (String name : stored.split(",")) {
				if (!name.trim().isEmpty()) {
					names.add(name.trim());
				}
			}
		}
		return names;
	}

	/** The stored string of the names; null for no list. */
	public static String toStoredString(Iterable<String> names) {
		if (names == null) {
			return null;
		}
		StringBuilder sb = new StringBuilder();
		for (String name : names) {
			if (sb.length() > 0) {
				sb.append(',');
			}
			// Names are joined as given, neither trimmed nor checked for commas; an empty iterable
			// gives "".
			sb.append(name);
		}
		return sb.toString();
	}
}
