// Stand-in for ANTLR 4.7's RecognitionException (runtime names as MarkupParser uses them): the input
// fits no rule at the parser's current token.
package n6;

public class RecognitionException extends RuntimeException {
	/** Type of the token the parser stood at. */
	public final int offendingToken;

	public RecognitionException(Parser recognizer, String problem) {
		super(problem + " at " + name(recognizer, recognizer.g.b(1)) + " (state " + recognizer.k() + ")");
		// This stores the token's type, where ANTLR keeps the offending Token itself.
		offendingToken = recognizer.g.b(1);
	}

	private static String name(Parser recognizer, int type) {
		String name = recognizer.getVocabulary().getLiteralName(type);
		return name != null ? name : recognizer.getVocabulary().getSymbolicName(type);
	}
}
