// Stand-in for ANTLR 4.7's Vocabulary (runtime names as MarkupParser uses them).
package n6;

public interface Vocabulary {
	/** Literal name of a token type ('- '), or null. */
	String getLiteralName(int tokenType);

	/** Symbolic name of a token type (NUMBER), or null. */
	String getSymbolicName(int tokenType);
}
