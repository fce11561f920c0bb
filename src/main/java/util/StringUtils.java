/*
 * Offers static helpers that compare city queries and ids, decode URL parts and detect HTML.
 */
package util;

import java.util.regex.Pattern;

/**
 * The app's own string helpers; the general ones come from commons-lang3's StringUtils.
 */
public class StringUtils {

	/**
	 * Only the listed tag names count, as whole words: "<br/>" and "<P class=x>" match, while
	 * "<bold>" and "</div>" do not.
	 */
	private static final Pattern HTML_TAG = Pattern.compile("<(html|body|div|p|br|span|b|i|u|a|table|font|ul|ol|li)\\b[^>]*>",
			Pattern.CASE_INSENSITIVE);

	/** Two city queries name the same city when they match ignoring case and extra whitespace. */
	public static boolean sameCityQuery(String a, String b) {
		// normalizeSpace trims and collapses whitespace, and two nulls compare equal: " new  York"
		// matches "New York".
		return org.apache.commons.lang3.StringUtils.equalsIgnoreCase(org.apache.commons.lang3.StringUtils.normalizeSpace(a),
				org.apache.commons.lang3.StringUtils.normalizeSpace(b));
	}

	/** City ids are compared as trimmed text; null matches only null. */
	public static boolean sameCityId(String a, String b) {
		if (a == null || b == null) {
			return a == b;
		}
		return a.trim().equals(b.trim());
	}

	/** A name taken from a URL part: percent escapes and '+' decoded, then trimmed. */
	public static String clean(String s) {
		if (s == null) {
			return null;
		}
		try {
			// '+' becomes a space, so "New+York%20City " gives "New York City". A malformed escape
			// such as "%zz" throws, and the raw text is trimmed instead.
			return java.net.URLDecoder.decode(s, "UTF-8").trim();
		} catch (IllegalArgumentException | java.io.UnsupportedEncodingException e) {
			return s.trim();
		}
	}

	/** True when the text holds HTML markup. */
	public static boolean isHtml(String s) {
		return s != null && HTML_TAG.matcher(s).find();
	}
}
