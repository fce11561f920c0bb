// Stand-in for ANTLR 4.7's NoViableAltException (runtime names as MarkupParser uses them).
package n6;

public class NoViableAltException extends RecognitionException {
	public NoViableAltException(Parser recognizer) {
		super(recognizer, "no viable alternative");
	}
}
