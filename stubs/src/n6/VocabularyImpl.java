// Stand-in for ANTLR 4.7's VocabularyImpl (runtime names as MarkupParser uses them).
package n6;

public class VocabularyImpl implements Vocabulary {
	private final String[] literalNames;
	private final String[] symbolicNames;

	/**
	 * Null arrays are stored as given, unlike ANTLR, which substitutes empty ones.
	 */
	public VocabularyImpl(String[] literalNames, String[] symbolicNames) {
		this.literalNames = literalNames;
		this.symbolicNames = symbolicNames;
	}

	@Override
	public String getLiteralName(int tokenType) {
		return tokenType >= 0 && tokenType < literalNames.length ? literalNames[tokenType] : null;
	}

	@Override
	public String getSymbolicName(int tokenType) {
		if (tokenType == -1)
			return "EOF";
		return tokenType >= 0 && tokenType < symbolicNames.length ? symbolicNames[tokenType] : null;
	}
}
