// Stand-in for ANTLR 4.7's RuntimeMetaData (runtime names as MarkupParser uses them).
package n6;

public class RuntimeMetaData {
	public static final String VERSION = "4.7";

	/** Warns when the parser was generated for another runtime version. */
	public static void checkVersion(String generatingToolVersion, String compileTimeVersion) {
		// This compares whole strings, where ANTLR compares only major.minor.
		if (!VERSION.equals(generatingToolVersion) || !VERSION.equals(compileTimeVersion))
			System.err.println("Parser generated for ANTLR " + generatingToolVersion + ", runtime is " + VERSION);
	}
}
