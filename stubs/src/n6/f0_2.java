// Stand-in for ANTLR 4.7's VocabularyImpl (runtime names as MarkupParser uses them).
package n6;

public class f0_2 implements e0_2 {
	private final String[] literalNames;
	private final String[] symbolicNames;

	public f0_2(String[] literalNames, String[] symbolicNames) {
		this.literalNames = literalNames;
		this.symbolicNames = symbolicNames;
	}

	@Override
	public String a(int tokenType) {
		return tokenType >= 0 && tokenType < literalNames.length ? literalNames[tokenType] : null;
	}

	@Override
	public String b(int tokenType) {
		if (tokenType == -1)
			return "EOF";
		return tokenType >= 0 && tokenType < symbolicNames.length ? symbolicNames[tokenType] : null;
	}
}
