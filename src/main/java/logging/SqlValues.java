/*
 * Holds the SQL text for true; there is no matching false constant.
 */
package logging;

/** Boolean values as the store's SQL compares them (booleans are kept as 1 and 0). */
public final class SqlValues {
    public static final String TRUE = "1";
}
