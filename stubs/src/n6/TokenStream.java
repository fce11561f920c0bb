// Stand-in for ANTLR 4.7's TokenStream (runtime names as MarkupParser uses them): the token types the
// caller's lexer hands to the parser. Token types start at 1; -1 is the end of input.
package n6;

public interface TokenStream {
	/** Type of the k-th token ahead (k >= 1), -1 past the end. */
	int b(int k);

	/** Moves past the current token. */
	void consume();
}
