package app.base64;

/**
 * Container for commonly used {@link Base64Encoding} definitions.
 */
public final class Base64Variants
{
    /**
     * Index gives the 6-bit value: 'A' is 0 and '/' is 63. The URL variant is built by copying
     * this string.
     */
    final static String STD_BASE64_ALPHABET = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/";

    /**
     * Standard Base64 alphabet with '=' padding and lines of at most 76 characters.
     */
    public final static Base64Encoding MIME;
    static {
        // 76 is the MIME line length limit, with '=' padding switched on.
        MIME = new Base64Encoding("MIME", STD_BASE64_ALPHABET, true, '=', 76);
    }

    /**
     * Same as {@link #MIME} but without a line length limit.
     */
    public final static Base64Encoding MIME_NO_LINEFEEDS = new Base64Encoding(MIME, "MIME-NO-LINEFEEDS",
            Integer.MAX_VALUE);

    /**
     * Same as {@link #MIME} but with lines of at most 64 characters.
     */
    public final static Base64Encoding PEM = new Base64Encoding(MIME, "PEM", true, '=', 64);

    /**
     * URL-safe alphabet ('-' and '_' instead of '+' and '/'), without padding
     * and without a line length limit.
     */
    public final static Base64Encoding MODIFIED_FOR_URL;
    static {
        // Works on a copy, so the standard alphabet stays unchanged. Only indexes 62 and 63
        // change.
        StringBuilder sb = new StringBuilder(STD_BASE64_ALPHABET);
        // and replace '+' and '/' with '-' and '_'
        sb.setCharAt(sb.indexOf("+"), '-');
        sb.setCharAt(sb.indexOf("/"), '_');

        // false switches padding off. '\0' only fills the padding-character argument.
        MODIFIED_FOR_URL = new Base64Encoding("MODIFIED-FOR-URL",
                sb.toString(), false, '\0', Integer.MAX_VALUE);
    }

    /**
     * @return the {@link #MIME_NO_LINEFEEDS} variant
     */
    public static Base64Encoding getMimeNoLineFeeds() {
        return MIME_NO_LINEFEEDS;
    }

}
