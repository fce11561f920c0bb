// Stand-in for ANTLR 4.7's ParserATNSimulator (runtime names as MarkupParser uses them): adaptive
// prediction for MarkupParser's decisions. Its serialized ATN is empty, so the prediction is coded
// from the grammar its rule methods spell out:
//   document: element*;  element: bulletList | numberList | line;
//   bulletList: indent '- ' singleLine;  numberList: indent NUMBER+ '. ' singleLine;  indent: ' '*;
//   singleLine: contentSingleLine* '\n';  line: content* '\n';
//   content: bold | italic | underline | plain | link | text | '\n';
//   bold: '**' content+ '**';  italic: '*' content+ '*';  underline: '_' content+ '_';
//   plain: '[' text ']';  link: '[' content+ '](' text ')';
//   contentSingleLine: boldSingle | italicSingle | underlineSingle | plainSingle | linkSingle | text;
//   boldSingle: '**' contentSingleLine '**';  (italicSingle, underlineSingle alike)
//   plainSingle: '[' text ']';  linkSingle: '[' contentSingleLine '](' text ')';
//   text: (' ' | NUMBER | ANY)+;
// Where a token both closes a span and could go on inside it, it closes it: '\n' ends a line, '**'
// a bold span, '*' an italic one, '_' an underlined one. Decisions 0, 2, 3, 4 and 10 the parser
// takes itself from the next token.
package o6;

import n6.TokenStream;
import n6.NoViableAltException;
import n6.Parser;
import n6.ParserRuleContext;

public class ParserATNSimulator {
	public static final int DASH = 1, DOT = 2, SPACE = 3, NEWLINE = 4, STARS = 5, STAR = 6, UNDERSCORE = 7, OPEN = 8,
			CLOSE = 9, NUMBER = 12, ANY = 13;
	private static final int[] CLOSING = { STARS, STAR, UNDERSCORE };

	private final Parser parser;

	public ParserATNSimulator(Parser parser, ATN atn, p6.DFA[] decisionToDFA,
			PredictionContextCache sharedContextCache) {
		// The ATN, the DFA array and the context cache are ignored; ANTLR's simulator predicts
		// from the ATN and caches states in the DFAs.
		this.parser = parser;
	}

	/**
	 * The alternative (from 1) the decision takes at the input's next tokens; NoViableAltException
	 * if none fits.
	 */
	public int d(TokenStream input, int decision, ParserRuleContext outerContext) {
		int la = input.b(1);
		switch (decision) {
		case 1: // element: bulletList | numberList | line
			int k = 1;
			while (input.b(k) == SPACE)
				k++;
			if (input.b(k) == DASH)
				return 1;
			if (input.b(k) == NUMBER) {
				while (input.b(k) == NUMBER)
					k++;
				if (input.b(k) == DOT)
					return 2;
			}
			if (startsContent(la))
				return 3;
			break;
		case 5: // line: content* '\n' (2 leaves the loop)
			return la != NEWLINE && startsContent(la) ? 1 : 2;
		case 6: // content
		case 11: // contentSingleLine
			if (la == STARS)
				return 1;
			if (la == STAR)
				return 2;
			if (la == UNDERSCORE)
				return 3;
			if (la == OPEN)
				return isPlain(input) ? 4 : 5;
			if (isText(la))
				return 6;
			if (la == NEWLINE && decision == 6)
				return 7;
			break;
		case 7: // bold
		case 8: // italic
		case 9: // underline: content+ up to the closing marker (2 leaves the loop)
			return la != CLOSING[decision - 7] && startsContent(la) ? 1 : 2;
		case 12: // text: (' ' | NUMBER | ANY)+
			return isText(la) ? 1 : 2;
		default:
			// ANTLR can predict any decision of the ATN; here the decisions the parser takes
			// itself throw instead.
			throw new IllegalArgumentException("decision " + decision + " is taken by the parser");
		}
		throw new NoViableAltException(parser);
	}

	private static boolean isText(int type) {
		return type == SPACE || type == NUMBER || type == ANY;
	}

	private static boolean startsContent(int type) {
		return isText(type) || (type >= NEWLINE && type <= OPEN);
	}

	/** '[' text ']' rather than a link. */
	private static boolean isPlain(TokenStream input) {
		int k = 2;
		while (isText(input.b(k)))
			k++;
		return k > 2 && input.b(k) == CLOSE;
	}
}
