/*
 * Parses a token stream of lightweight markup into a tree with one node class per grammar rule, by
 * recursive descent. parseDocument repeats parseElement, which picks a bulleted item, a numbered
 * item or a plain line. Those rules descend into inline content: bold, italic and underline spans,
 * bracketed text and links, down to parseText. Inline rules come in two families: the plain ones
 * repeat content that may include newline tokens, while each Single variant wraps exactly one
 * single-line content. The static vocabulary, ATN, per-decision DFA array and context cache are
 * shared by every instance.
 */
package markup.parser;

import java.util.List;

import n6.TokenStream;
import n6.Vocabulary;
import n6.VocabularyImpl;
import n6.NoViableAltException;
import n6.Parser;
import n6.ParserRuleContext;
import n6.RecognitionException;
import n6.RuntimeMetaData;

import o6.ParserATNSimulator;
import o6.PredictionContextCache;

public class MarkupParser extends Parser {
	static {
		RuntimeMetaData.checkVersion("4.7", "4.7");
	}

	/**
	 * Static, so every MarkupParser instance hands this same cache to its simulator in the
	 * constructor.
	 */
	protected static final PredictionContextCache sharedContextCache = new PredictionContextCache();

	/**
	 * Rule indexes 0 to 19. Each node's e() returns one of these, and each parse method passes the
	 * same number as the last argument of v, with twice that number as the middle one (text: 38,
	 * 19).
	 */
	public static final int RULE_document = 0, RULE_element = 1, RULE_bulletList = 2, RULE_numberList = 3, RULE_indent = 4, RULE_singleLine = 5, RULE_line = 6,
			RULE_content = 7, RULE_bold = 8, RULE_italic = 9, RULE_underline = 10, RULE_plain = 11, RULE_link = 12, RULE_contentSingleLine = 13,
			RULE_boldSingle = 14, RULE_italicSingle = 15, RULE_underlineSingle = 16, RULE_plainSingle = 17, RULE_linkSingle = 18, RULE_text = 19;
	/**
	 * Indexed by the RULE_ constants above, so position 19 holds "text". getRuleNames returns this
	 * static array itself, so every caller sees the same instance.
	 */
	public static final String[] ruleNames = { "", "element", "bulletlist", "numberlist", "indent", "singleline", "line", "content", "bold", "italic",
			"underline", "", "link", "contentsingleline", "bold_s", "italic_s", "underline_s", "", "link_s", "text" };

	/**
	 * The index is the token type: 1 is '- ', 2 '. ', 3 a space, 4 a newline, 5 '**', 6 '*', 7
	 * '_', 8 '[', 9 ']', 10 '](' and 11 ')'. The parse methods below refer to tokens only by these
	 * numbers.
	 */
	private static final String[] literalNames = { null, "'- '", "'. '", "' '", "'\n'", "'**'", "'*'", "'_'", "'['", "']'", "']('", "')'" };

	/**
	 * Only types 12 and 13 have symbolic names, NUMBER and ANY; types 1 to 11 are known by their
	 * literals instead.
	 */
	private static final String[] symbolicNames = { null, null, null, null, null, null, null, null, null, null, null, null, "NUMBER", "ANY" };

	public static final Vocabulary vocabulary = new VocabularyImpl(
			literalNames, symbolicNames);

	@Deprecated
	public static final String[] displayNames;
	static {
		// Prefer the literal name, then the symbolic name, of each token type
		displayNames = new String[symbolicNames.length];
		// Covers types 0 to 13, the length of symbolicNames, which is two entries longer than
		// literalNames.
		for (int i = 0; i < displayNames.length; i++) {
			displayNames[i] = vocabulary.getLiteralName(i);
			if (displayNames[i] == null) {
				displayNames[i] = vocabulary.getSymbolicName(i);
			}

			// Type 0 has neither a literal nor a symbolic name, so it gets the placeholder; type
			// 5, for example, keeps its literal '**'.
			if (displayNames[i] == null) {
				displayNames[i] = "<INVALID>";
			}
		}
	}

	@Override
	public Vocabulary getVocabulary() {
		return vocabulary;
	}

	@Override
	public String[] getRuleNames() {
		return ruleNames;
	}

	@Override
	public o6.ATN getATN() {
		return _atn;
	}

	public MarkupParser(TokenStream input) {
		super(input);
		// Each parser gets its own simulator, but the ATN, DFA array and context cache passed in
		// are static and shared with every other instance.
		b = new ParserATNSimulator(this, _atn, decisionToDFA, sharedContextCache);
	}

	/**
	 * Root node built by parseDocument; each pass of that method's loop contributes one element
	 * child.
	 */
	public static class DocumentNode extends ParserRuleContext {
		public List<ElementNode> getElements() {
			return q(ElementNode.class);
		}

		public DocumentNode(ParserRuleContext parent, int invokingState) {
			super(parent, invokingState);
		}

		/**
		 * Returns rule index 0, the same number parseDocument passes as the last argument of v;
		 * every node class pairs its e() with its parse method this way.
		 */
		@Override
		public int e() {
			return RULE_document;
		}

		/**
		 * Only a ParserVisitor is notified; any other listener type gets no call from this node.
		 * Every node class below follows the same rule on enter and exit.
		 */
		@Override
		public void m(r6.ParseTreeListener listener) {
			if (listener instanceof ParserVisitor)
				((ParserVisitor) listener).enterDocument(this);
		}

		@Override
		public void n(r6.ParseTreeListener listener) {
			if (listener instanceof ParserVisitor)
				((ParserVisitor) listener).exitDocument(this);
		}
	}

	/**
	 * Reads zero or more elements until the next token type falls outside the start set below. An
	 * empty stream yields a DocumentNode with no children.
	 */
	public final DocumentNode parseDocument() throws RecognitionException {
		DocumentNode _localctx = new DocumentNode(i, k());
		v(_localctx, 0, 0);
		int _la;
		try {
			u(_localctx, 1);
			{
				o(43);
				f.f(this);
				_la = g.b(1);
				// Continues while the next type is 1, 3 to 8, 12 or 13. For a '**' token (type 5),
				// bit 5 is in the mask; a ']' (type 9) stops the loop. The ~0x3f test first
				// rejects types outside 0..63, including -1, before any shift is done.
				while ((_la & ~0x3f) == 0 && ((1L << _la) & ((1L << 1) | (1L << 3) | (1L << 4) | (1L << 5) | (1L << 6) | (1L << 7) | (1L << 8) | (1L << 12) | (1L << 13))) != 0) {
					{
						o(40);
						parseElement();
					}
					// The lookahead must be read again after each element, otherwise the loop
					// would test the token seen before parseElement ran.
					o(45);
					f.f(this);
					_la = g.b(1);
				}
			}
		} catch (RecognitionException re) {
			// The exception is stored on the node in g and handed to the handler f. The method
			// then returns this partly built node instead of throwing, unless those handler calls
			// throw.
			_localctx.g = re;
			f.a(this, re);
			f.c(this, re);
		} finally {
			// In finally, so w() runs on success, after a caught RecognitionException, and also
			// when an unchecked exception escapes.
			w();
		}
		return _localctx;
	}

	/**
	 * parseElement invokes at most one of the three child rules for this node, so at most one
	 * getter's kind is present.
	 */
	public static class ElementNode extends ParserRuleContext {
		public BulletListNode getBulletList() {
			return p(BulletListNode.class, 0);
		}

		public NumberListNode getNumberList() {
			return p(NumberListNode.class, 0);
		}

		public LineNode getLine() {
			return p(LineNode.class, 0);
		}

		public ElementNode(ParserRuleContext parent, int invokingState) {
			super(parent, invokingState);
		}

		@Override
		public int e() {
			return RULE_element;
		}

		@Override
		public void m(r6.ParseTreeListener listener) {
			if (listener instanceof ParserVisitor)
				((ParserVisitor) listener).enterElement(this);
		}

		@Override
		public void n(r6.ParseTreeListener listener) {
			if (listener instanceof ParserVisitor)
				((ParserVisitor) listener).exitElement(this);
		}
	}

	/**
	 * Chooses one of three alternatives by the number returned for decision 1: 1 parses a bulleted
	 * item, 2 a numbered item and 3 a plain line.
	 */
	public final ElementNode parseElement() throws RecognitionException {
		ElementNode _localctx = new ElementNode(i, k());
		v(_localctx, 2, 1);
		try {
			u(_localctx, 1);
			{
				o(49);
				f.f(this);
				// A result outside 1 to 3 matches no case, so the element is returned without a
				// child.
				switch (i().d(g, 1, i)) {
				case 1: {
					o(46);
					parseBulletList();
				}
					break;
				case 2: {
					o(47);
					parseNumberList();
				}
					break;
				case 3: {
					o(48);
					parseLine();
				}
					break;
				}
			}
		} catch (RecognitionException re) {
			_localctx.g = re;
			f.a(this, re);
			f.c(this, re);
		} finally {
			w();
		}
		return _localctx;
	}

	public static class BulletListNode extends ParserRuleContext {
		public IndentNode getIndent() {
			return p(IndentNode.class, 0);
		}

		public SingleLineNode getSingleLine() {
			return p(SingleLineNode.class, 0);
		}

		public BulletListNode(ParserRuleContext parent, int invokingState) {
			super(parent, invokingState);
		}

		@Override
		public int e() {
			return RULE_bulletList;
		}

		@Override
		public void m(r6.ParseTreeListener listener) {
			if (listener instanceof ParserVisitor)
				((ParserVisitor) listener).enterBulletList(this);
		}

		@Override
		public void n(r6.ParseTreeListener listener) {
			if (listener instanceof ParserVisitor)
				((ParserVisitor) listener).exitBulletList(this);
		}
	}

	/**
	 * A fixed sequence with no branching: indentation, then token type 1 ('- '), then one
	 * single-line body that must end with a type 4 newline.
	 */
	public final BulletListNode parseBulletList() throws RecognitionException {
		BulletListNode _localctx = new BulletListNode(i, k());
		v(_localctx, 4, 2);
		try {
			u(_localctx, 1);
			{
				o(51);
				parseIndent();
				o(52);
				D(1);
				o(53);
				parseSingleLine();
			}
		} catch (RecognitionException re) {
			_localctx.g = re;
			f.a(this, re);
			f.c(this, re);
		} finally {
			w();
		}
		return _localctx;
	}

	public static class NumberListNode extends ParserRuleContext {
		public IndentNode getIndent() {
			return p(IndentNode.class, 0);
		}

		public SingleLineNode getSingleLine() {
			return p(SingleLineNode.class, 0);
		}

		public NumberListNode(ParserRuleContext parent, int invokingState) {
			super(parent, invokingState);
		}

		@Override
		public int e() {
			return RULE_numberList;
		}

		@Override
		public void m(r6.ParseTreeListener listener) {
			if (listener instanceof ParserVisitor)
				((ParserVisitor) listener).enterNumberList(this);
		}

		@Override
		public void n(r6.ParseTreeListener listener) {
			if (listener instanceof ParserVisitor)
				((ParserVisitor) listener).exitNumberList(this);
		}
	}

	/**
	 * Indentation, one or more type 12 (NUMBER) tokens, type 2 ('. '), then a single-line body.
	 * For example, the tokens ' ', NUMBER, NUMBER, '. ' run the indent loop once and this method's
	 * do-while twice.
	 */
	public final NumberListNode parseNumberList() throws RecognitionException {
		NumberListNode _localctx = new NumberListNode(i, k());
		v(_localctx, 6, 3);
		int _la;
		try {
			u(_localctx, 1);
			{
				o(55);
				parseIndent();
				o(57);
				f.f(this);
				_la = g.b(1);
				// A do-while, so the first NUMBER is required even when the lookahead read just
				// above is some other type. The loop repeats only while the next type is exactly
				// 12.
				do {
					{
						{
							o(56);
							D(12);
						}
					}
					o(59);
					f.f(this);
					_la = g.b(1);
				} while (_la == 12);
				o(61);
				D(2);
				o(62);
				parseSingleLine();
			}
		} catch (RecognitionException re) {
			_localctx.g = re;
			f.a(this, re);
			f.c(this, re);
		} finally {
			w();
		}
		return _localctx;
	}

	/**
	 * Has no child getters; the indentation consists only of the run of space tokens that
	 * parseIndent reads.
	 */
	public static class IndentNode extends ParserRuleContext {
		public IndentNode(ParserRuleContext parent, int invokingState) {
			super(parent, invokingState);
		}

		@Override
		public int e() {
			return RULE_indent;
		}

		@Override
		public void m(r6.ParseTreeListener listener) {
			if (listener instanceof ParserVisitor)
				((ParserVisitor) listener).enterIndent(this);
		}

		@Override
		public void n(r6.ParseTreeListener listener) {
			if (listener instanceof ParserVisitor)
				((ParserVisitor) listener).exitIndent(this);
		}
	}

	/**
	 * Takes zero or more type 3 (space) tokens. With no leading space the loop body never runs and
	 * an empty IndentNode is returned, which both list rules accept.
	 */
	public final IndentNode parseIndent() throws RecognitionException {
		IndentNode _localctx = new IndentNode(i, k());
		v(_localctx, 8, 4);
		int _la;
		try {
			u(_localctx, 1);
			{
				o(67);
				f.f(this);
				_la = g.b(1);
				while (_la == 3) {
					{
						{
							o(64);
							D(3);
						}
					}
					o(69);
					f.f(this);
					_la = g.b(1);
				}
			}
		} catch (RecognitionException re) {
			_localctx.g = re;
			f.a(this, re);
			f.c(this, re);
		} finally {
			w();
		}
		return _localctx;
	}

	public static class SingleLineNode extends ParserRuleContext {
		public List<ContentSingleLineNode> getContentSingleLines() {
			return q(ContentSingleLineNode.class);
		}

		public SingleLineNode(ParserRuleContext parent, int invokingState) {
			super(parent, invokingState);
		}

		@Override
		public int e() {
			return RULE_singleLine;
		}

		@Override
		public void m(r6.ParseTreeListener listener) {
			if (listener instanceof ParserVisitor)
				((ParserVisitor) listener).enterSingleLine(this);
		}

		@Override
		public void n(r6.ParseTreeListener listener) {
			if (listener instanceof ParserVisitor)
				((ParserVisitor) listener).exitSingleLine(this);
		}
	}

	/**
	 * Repeats single-line content while the next type is in the set below, then requires a type 4
	 * newline.
	 */
	public final SingleLineNode parseSingleLine() throws RecognitionException {
		SingleLineNode _localctx = new SingleLineNode(i, k());
		v(_localctx, 10, 5);
		int _la;
		try {
			u(_localctx, 1);
			{
				o(73);
				f.f(this);
				_la = g.b(1);
				// Type 4 is absent from this mask, so a newline stops the loop and is left for the
				// D(4) step below rather than read as content. Type 1 ('- ') and types 2, 9, 10
				// and 11 also stop it.
				while ((_la & ~0x3f) == 0 && ((1L << _la) & ((1L << 3) | (1L << 5) | (1L << 6) | (1L << 7) | (1L << 8) | (1L << 12) | (1L << 13))) != 0) {
					{
						o(70);
						parseContentSingleLine();
					}
					o(75);
					f.f(this);
					_la = g.b(1);
				}
				o(76);
				D(4);
			}
		} catch (RecognitionException re) {
			_localctx.g = re;
			f.a(this, re);
			f.c(this, re);
		} finally {
			w();
		}
		return _localctx;
	}

	public static class LineNode extends ParserRuleContext {
		public List<ContentNode> getElements() {
			return q(ContentNode.class);
		}

		public LineNode(ParserRuleContext parent, int invokingState) {
			super(parent, invokingState);
		}

		@Override
		public int e() {
			return RULE_line;
		}

		@Override
		public void m(r6.ParseTreeListener listener) {
			if (listener instanceof ParserVisitor)
				((ParserVisitor) listener).enterLine(this);
		}

		@Override
		public void n(r6.ParseTreeListener listener) {
			if (listener instanceof ParserVisitor)
				((ParserVisitor) listener).exitLine(this);
		}
	}

	/**
	 * Repeats content as decision 5 predicts, then expects a type 4 newline. Unlike
	 * parseSingleLine, the stopping point comes from the prediction rather than from a token-type
	 * mask.
	 */
	public final LineNode parseLine() throws RecognitionException {
		LineNode _localctx = new LineNode(i, k());
		v(_localctx, 12, 6);
		try {
			int _alt;
			u(_localctx, 1);
			{
				o(81);
				f.f(this);
				_alt = i().d(g, 5, i);
				// Alternatives 2 and 0 end the repetition
				while (_alt != 2 && _alt != 0) {
					// An _alt that is neither 0, 1 nor 2 skips the content call but keeps looping
					// and predicting again.
					if (_alt == 1) {
						{
							{
								o(78);
								parseContent();
							}
						}
					}
					o(83);
					f.f(this);
					_alt = i().d(g, 5, i);
				}
				o(84);
				D(4);
			}
		} catch (RecognitionException re) {
			_localctx.g = re;
			f.a(this, re);
			f.c(this, re);
		} finally {
			w();
		}
		return _localctx;
	}

	/**
	 * Has no getter for the bare newline taken by alternative 7 of parseContent.
	 */
	public static class ContentNode extends ParserRuleContext {
		public BoldNode getBold() {
			return p(BoldNode.class, 0);
		}

		public ItalicNode getItalic() {
			return p(ItalicNode.class, 0);
		}

		public UnderlineNode getUnderline() {
			return p(UnderlineNode.class, 0);
		}

		public PlainNode getPlain() {
			return p(PlainNode.class, 0);
		}

		public LinkNode getLink() {
			return p(LinkNode.class, 0);
		}

		public TextNode getText() {
			return p(TextNode.class, 0);
		}

		public ContentNode(ParserRuleContext parent, int invokingState) {
			super(parent, invokingState);
		}

		@Override
		public int e() {
			return RULE_content;
		}

		@Override
		public void m(r6.ParseTreeListener listener) {
			if (listener instanceof ParserVisitor)
				((ParserVisitor) listener).enterContent(this);
		}

		@Override
		public void n(r6.ParseTreeListener listener) {
			if (listener instanceof ParserVisitor)
				((ParserVisitor) listener).exitContent(this);
		}
	}

	/**
	 * Seven alternatives from decision 6. Case 7 accepts a bare type 4 newline as content, which
	 * lets the bold, italic, underline and link spans of this family run across lines.
	 */
	public final ContentNode parseContent() throws RecognitionException {
		ContentNode _localctx = new ContentNode(i, k());
		v(_localctx, 14, 7);
		try {
			u(_localctx, 1);
			{
				o(93);
				f.f(this);
				switch (i().d(g, 6, i)) {
				case 1: {
					o(86);
					parseBold();
				}
					break;
				case 2: {
					o(87);
					parseItalic();
				}
					break;
				case 3: {
					o(88);
					parseUnderline();
				}
					break;
				// Alternatives 4 and 5 both begin with type 8 ('['), so the first token alone does
				// not separate plain bracketed text from a link.
				case 4: {
					o(89);
					parsePlain();
				}
					break;
				case 5: {
					o(90);
					parseLink();
				}
					break;
				case 6: {
					o(91);
					parseText();
				}
					break;
				case 7: {
					o(92);
					D(4);
				}
					break;
				}
			}
		} catch (RecognitionException re) {
			_localctx.g = re;
			f.a(this, re);
			f.c(this, re);
		} finally {
			w();
		}
		return _localctx;
	}

	/**
	 * getElements is typed to ContentNode, matching the repeated parseContent call in parseBold.
	 */
	public static class BoldNode extends ParserRuleContext {
		public List<ContentNode> getElements() {
			return q(ContentNode.class);
		}

		public BoldNode(ParserRuleContext parent, int invokingState) {
			super(parent, invokingState);
		}

		@Override
		public int e() {
			return RULE_bold;
		}

		@Override
		public void m(r6.ParseTreeListener listener) {
			if (listener instanceof ParserVisitor)
				((ParserVisitor) listener).enterBold(this);
		}

		@Override
		public void n(r6.ParseTreeListener listener) {
			if (listener instanceof ParserVisitor)
				((ParserVisitor) listener).exitBold(this);
		}
	}

	/**
	 * A type 5 ('**') token, one or more content items, then a closing type 5.
	 */
	public final BoldNode parseBold() throws RecognitionException {
		BoldNode _localctx = new BoldNode(i, k());
		v(_localctx, 16, 8);
		try {
			int _alt;
			u(_localctx, 1);
			{
				o(95);
				D(5);
				o(97);
				f.f(this);
				// _alt is preset to 1, so the body runs once without consulting decision 7. Later
				// rounds use the prediction: 2 or 0 ends the loop, and any other value except 1
				// reaches the default and throws NoViableAltException.
				_alt = 1;
				do {
					switch (_alt) {
					case 1: {
						{
							o(96);
							parseContent();
						}
					}
						break;
					default:
						throw new NoViableAltException(this);
					}
					o(99);
					f.f(this);
					_alt = i().d(g, 7, i);
				} while (_alt != 2 && _alt != 0);
				o(101);
				D(5);
			}
		} catch (RecognitionException re) {
			_localctx.g = re;
			f.a(this, re);
			f.c(this, re);
		} finally {
			w();
		}
		return _localctx;
	}

	public static class ItalicNode extends ParserRuleContext {
		public List<ContentNode> getElements() {
			return q(ContentNode.class);
		}

		public ItalicNode(ParserRuleContext parent, int invokingState) {
			super(parent, invokingState);
		}

		@Override
		public int e() {
			return RULE_italic;
		}

		@Override
		public void m(r6.ParseTreeListener listener) {
			if (listener instanceof ParserVisitor)
				((ParserVisitor) listener).enterItalic(this);
		}

		@Override
		public void n(r6.ParseTreeListener listener) {
			if (listener instanceof ParserVisitor)
				((ParserVisitor) listener).exitItalic(this);
		}
	}

	/**
	 * Same shape as parseBold, with type 6 ('*') delimiters and decision 8 controlling the
	 * repetition.
	 */
	public final ItalicNode parseItalic() throws RecognitionException {
		ItalicNode _localctx = new ItalicNode(i, k());
		v(_localctx, 18, 9);
		try {
			int _alt;
			u(_localctx, 1);
			{
				o(103);
				D(6);
				o(105);
				f.f(this);
				_alt = 1;
				do {
					switch (_alt) {
					case 1: {
						{
							o(104);
							parseContent();
						}
					}
						break;
					default:
						throw new NoViableAltException(this);
					}
					o(107);
					f.f(this);
					_alt = i().d(g, 8, i);
				} while (_alt != 2 && _alt != 0);
				o(109);
				D(6);
			}
		} catch (RecognitionException re) {
			_localctx.g = re;
			f.a(this, re);
			f.c(this, re);
		} finally {
			w();
		}
		return _localctx;
	}

	public static class UnderlineNode extends ParserRuleContext {
		public List<ContentNode> getElements() {
			return q(ContentNode.class);
		}

		public UnderlineNode(ParserRuleContext parent, int invokingState) {
			super(parent, invokingState);
		}

		@Override
		public int e() {
			return RULE_underline;
		}

		@Override
		public void m(r6.ParseTreeListener listener) {
			if (listener instanceof ParserVisitor)
				((ParserVisitor) listener).enterUnderline(this);
		}

		@Override
		public void n(r6.ParseTreeListener listener) {
			if (listener instanceof ParserVisitor)
				((ParserVisitor) listener).exitUnderline(this);
		}
	}

	/**
	 * Same shape as parseBold, with type 7 ('_') delimiters and decision 9 controlling the
	 * repetition.
	 */
	public final UnderlineNode parseUnderline() throws RecognitionException {
		UnderlineNode _localctx = new UnderlineNode(i, k());
		v(_localctx, 20, 10);
		try {
			int _alt;
			u(_localctx, 1);
			{
				o(111);
				D(7);
				o(113);
				f.f(this);
				_alt = 1;
				do {
					switch (_alt) {
					case 1: {
						{
							o(112);
							parseContent();
						}
					}
						break;
					default:
						throw new NoViableAltException(this);
					}
					o(115);
					f.f(this);
					_alt = i().d(g, 9, i);
				} while (_alt != 2 && _alt != 0);
				o(117);
				D(7);
			}
		} catch (RecognitionException re) {
			_localctx.g = re;
			f.a(this, re);
			f.c(this, re);
		} finally {
			w();
		}
		return _localctx;
	}

	public static class PlainNode extends ParserRuleContext {
		public TextNode getText() {
			return p(TextNode.class, 0);
		}

		public PlainNode(ParserRuleContext parent, int invokingState) {
			super(parent, invokingState);
		}

		@Override
		public int e() {
			return RULE_plain;
		}

		@Override
		public void m(r6.ParseTreeListener listener) {
			if (listener instanceof ParserVisitor)
				((ParserVisitor) listener).enterPlain(this);
		}

		@Override
		public void n(r6.ParseTreeListener listener) {
			if (listener instanceof ParserVisitor)
				((ParserVisitor) listener).exitPlain(this);
		}
	}

	/**
	 * Type 8 '[', one text run, then type 9 ']', for example '[', ANY, ']'. No nested formatting
	 * can appear inside, since only parseText is called.
	 */
	public final PlainNode parsePlain() throws RecognitionException {
		PlainNode _localctx = new PlainNode(i, k());
		v(_localctx, 22, 11);
		try {
			u(_localctx, 1);
			{
				o(119);
				D(8);
				o(120);
				parseText();
				o(121);
				D(9);
			}
		} catch (RecognitionException re) {
			_localctx.g = re;
			f.a(this, re);
			f.c(this, re);
		} finally {
			w();
		}
		return _localctx;
	}

	/**
	 * Carries both the content list from inside the brackets and the text run after '](' .
	 */
	public static class LinkNode extends ParserRuleContext {
		public List<ContentNode> getElements() {
			return q(ContentNode.class);
		}

		public TextNode getText() {
			return p(TextNode.class, 0);
		}

		public LinkNode(ParserRuleContext parent, int invokingState) {
			super(parent, invokingState);
		}

		@Override
		public int e() {
			return RULE_link;
		}

		@Override
		public void m(r6.ParseTreeListener listener) {
			if (listener instanceof ParserVisitor)
				((ParserVisitor) listener).enterLink(this);
		}

		@Override
		public void n(r6.ParseTreeListener listener) {
			if (listener instanceof ParserVisitor)
				((ParserVisitor) listener).exitLink(this);
		}
	}

	/**
	 * Type 8 '[', one or more content items, type 10 '](', a text run, then type 11 ')'.
	 */
	public final LinkNode parseLink() throws RecognitionException {
		LinkNode _localctx = new LinkNode(i, k());
		v(_localctx, 24, 12);
		int _la;
		try {
			u(_localctx, 1);
			{
				o(123);
				D(8);
				o(125);
				f.f(this);
				_la = g.b(1);
				// The repetition mask is the single-line set plus type 4, so a newline inside the
				// brackets is read as content. Type 10 ('](') is not in it, so '[', ANY, '](' ends
				// the loop after one item.
				do {
					{
						{
							o(124);
							parseContent();
						}
					}
					o(127);
					f.f(this);
					_la = g.b(1);
				} while ((_la & ~0x3f) == 0 && ((1L << _la) & ((1L << 3) | (1L << 4) | (1L << 5) | (1L << 6) | (1L << 7) | (1L << 8) | (1L << 12) | (1L << 13))) != 0);
				o(129);
				D(10);
				o(130);
				parseText();
				o(131);
				D(11);
			}
		} catch (RecognitionException re) {
			_localctx.g = re;
			f.a(this, re);
			f.c(this, re);
		} finally {
			w();
		}
		return _localctx;
	}

	public static class ContentSingleLineNode extends ParserRuleContext {
		public BoldSingleNode getBoldSingle() {
			return p(BoldSingleNode.class, 0);
		}

		public ItalicSingleNode getItalicSingle() {
			return p(ItalicSingleNode.class, 0);
		}

		public UnderlineSingleNode getUnderlineSingle() {
			return p(UnderlineSingleNode.class, 0);
		}

		public PlainSingleNode getPlainSingle() {
			return p(PlainSingleNode.class, 0);
		}

		public LinkSingleNode getLinkSingle() {
			return p(LinkSingleNode.class, 0);
		}

		public TextNode getText() {
			return p(TextNode.class, 0);
		}

		public ContentSingleLineNode(ParserRuleContext parent, int invokingState) {
			super(parent, invokingState);
		}

		@Override
		public int e() {
			return RULE_contentSingleLine;
		}

		@Override
		public void m(r6.ParseTreeListener listener) {
			if (listener instanceof ParserVisitor)
				((ParserVisitor) listener).enterContentSingleLine(this);
		}

		@Override
		public void n(r6.ParseTreeListener listener) {
			if (listener instanceof ParserVisitor)
				((ParserVisitor) listener).exitContentSingleLine(this);
		}
	}

	/**
	 * Six alternatives from decision 11. They mirror parseContent, but there is no alternative for
	 * a bare newline, and each nested span uses a Single rule.
	 */
	public final ContentSingleLineNode parseContentSingleLine() throws RecognitionException {
		ContentSingleLineNode _localctx = new ContentSingleLineNode(i, k());
		v(_localctx, 26, 13);
		try {
			u(_localctx, 1);
			{
				o(139);
				f.f(this);
				switch (i().d(g, 11, i)) {
				case 1: {
					o(133);
					parseBoldSingle();
				}
					break;
				case 2: {
					o(134);
					parseItalicSingle();
				}
					break;
				case 3: {
					o(135);
					parseUnderlineSingle();
				}
					break;
				case 4: {
					o(136);
					parsePlainSingle();
				}
					break;
				case 5: {
					o(137);
					parseLinkSingle();
				}
					break;
				case 6: {
					o(138);
					parseText();
				}
					break;
				}
			}
		} catch (RecognitionException re) {
			_localctx.g = re;
			f.a(this, re);
			f.c(this, re);
		} finally {
			w();
		}
		return _localctx;
	}

	/**
	 * Holds one nested content rather than a list, matching the single call in parseBoldSingle.
	 */
	public static class BoldSingleNode extends ParserRuleContext {
		public ContentSingleLineNode getContentSingleLine() {
			return p(ContentSingleLineNode.class, 0);
		}

		public BoldSingleNode(ParserRuleContext parent, int invokingState) {
			super(parent, invokingState);
		}

		@Override
		public int e() {
			return RULE_boldSingle;
		}

		@Override
		public void m(r6.ParseTreeListener listener) {
			if (listener instanceof ParserVisitor)
				((ParserVisitor) listener).enterBoldSingle(this);
		}

		@Override
		public void n(r6.ParseTreeListener listener) {
			if (listener instanceof ParserVisitor)
				((ParserVisitor) listener).exitBoldSingle(this);
		}
	}

	/**
	 * Exactly one single-line content between two type 5 tokens. For example, '**', '*', ANY, '*',
	 * '**' nests an italic inside a bold through the recursive parseContentSingleLine call.
	 */
	public final BoldSingleNode parseBoldSingle() throws RecognitionException {
		BoldSingleNode _localctx = new BoldSingleNode(i, k());
		v(_localctx, 28, 14);
		try {
			u(_localctx, 1);
			{
				o(141);
				D(5);
				o(142);
				parseContentSingleLine();
				o(143);
				D(5);
			}
		} catch (RecognitionException re) {
			_localctx.g = re;
			f.a(this, re);
			f.c(this, re);
		} finally {
			w();
		}
		return _localctx;
	}

	public static class ItalicSingleNode extends ParserRuleContext {
		public ContentSingleLineNode getContentSingleLine() {
			return p(ContentSingleLineNode.class, 0);
		}

		public ItalicSingleNode(ParserRuleContext parent, int invokingState) {
			super(parent, invokingState);
		}

		@Override
		public int e() {
			return RULE_italicSingle;
		}

		@Override
		public void m(r6.ParseTreeListener listener) {
			if (listener instanceof ParserVisitor)
				((ParserVisitor) listener).enterItalicSingle(this);
		}

		@Override
		public void n(r6.ParseTreeListener listener) {
			if (listener instanceof ParserVisitor)
				((ParserVisitor) listener).exitItalicSingle(this);
		}
	}

	/**
	 * Same as parseBoldSingle but delimited by type 6 ('*').
	 */
	public final ItalicSingleNode parseItalicSingle() throws RecognitionException {
		ItalicSingleNode _localctx = new ItalicSingleNode(i, k());
		v(_localctx, 30, 15);
		try {
			u(_localctx, 1);
			{
				o(145);
				D(6);
				o(146);
				parseContentSingleLine();
				o(147);
				D(6);
			}
		} catch (RecognitionException re) {
			_localctx.g = re;
			f.a(this, re);
			f.c(this, re);
		} finally {
			w();
		}
		return _localctx;
	}

	public static class UnderlineSingleNode extends ParserRuleContext {
		public ContentSingleLineNode getContentSingleLine() {
			return p(ContentSingleLineNode.class, 0);
		}

		public UnderlineSingleNode(ParserRuleContext parent, int invokingState) {
			super(parent, invokingState);
		}

		@Override
		public int e() {
			return RULE_underlineSingle;
		}

		@Override
		public void m(r6.ParseTreeListener listener) {
			if (listener instanceof ParserVisitor)
				((ParserVisitor) listener).enterUnderlineSingle(this);
		}

		@Override
		public void n(r6.ParseTreeListener listener) {
			if (listener instanceof ParserVisitor)
				((ParserVisitor) listener).exitUnderlineSingle(this);
		}
	}

	/**
	 * Same as parseBoldSingle but delimited by type 7 ('_').
	 */
	public final UnderlineSingleNode parseUnderlineSingle() throws RecognitionException {
		UnderlineSingleNode _localctx = new UnderlineSingleNode(i, k());
		v(_localctx, 32, 16);
		try {
			u(_localctx, 1);
			{
				o(149);
				D(7);
				o(150);
				parseContentSingleLine();
				o(151);
				D(7);
			}
		} catch (RecognitionException re) {
			_localctx.g = re;
			f.a(this, re);
			f.c(this, re);
		} finally {
			w();
		}
		return _localctx;
	}

	public static class PlainSingleNode extends ParserRuleContext {
		public TextNode getText() {
			return p(TextNode.class, 0);
		}

		public PlainSingleNode(ParserRuleContext parent, int invokingState) {
			super(parent, invokingState);
		}

		@Override
		public int e() {
			return RULE_plainSingle;
		}

		@Override
		public void m(r6.ParseTreeListener listener) {
			if (listener instanceof ParserVisitor)
				((ParserVisitor) listener).enterPlainSingle(this);
		}

		@Override
		public void n(r6.ParseTreeListener listener) {
			if (listener instanceof ParserVisitor)
				((ParserVisitor) listener).exitPlainSingle(this);
		}
	}

	/**
	 * Takes the same tokens as parsePlain; only the node type and rule index 17 differ.
	 */
	public final PlainSingleNode parsePlainSingle() throws RecognitionException {
		PlainSingleNode _localctx = new PlainSingleNode(i, k());
		v(_localctx, 34, 17);
		try {
			u(_localctx, 1);
			{
				o(153);
				D(8);
				o(154);
				parseText();
				o(155);
				D(9);
			}
		} catch (RecognitionException re) {
			_localctx.g = re;
			f.a(this, re);
			f.c(this, re);
		} finally {
			w();
		}
		return _localctx;
	}

	public static class LinkSingleNode extends ParserRuleContext {
		public ContentSingleLineNode getContentSingleLine() {
			return p(ContentSingleLineNode.class, 0);
		}

		public TextNode getText() {
			return p(TextNode.class, 0);
		}

		public LinkSingleNode(ParserRuleContext parent, int invokingState) {
			super(parent, invokingState);
		}

		@Override
		public int e() {
			return RULE_linkSingle;
		}

		@Override
		public void m(r6.ParseTreeListener listener) {
			if (listener instanceof ParserVisitor)
				((ParserVisitor) listener).enterLinkSingle(this);
		}

		@Override
		public void n(r6.ParseTreeListener listener) {
			if (listener instanceof ParserVisitor)
				((ParserVisitor) listener).exitLinkSingle(this);
		}
	}

	/**
	 * Unlike parseLink, the bracketed part is exactly one single-line content, not a repetition,
	 * and newlines are not part of it.
	 */
	public final LinkSingleNode parseLinkSingle() throws RecognitionException {
		LinkSingleNode _localctx = new LinkSingleNode(i, k());
		v(_localctx, 36, 18);
		try {
			u(_localctx, 1);
			{
				o(157);
				D(8);
				o(158);
				parseContentSingleLine();
				o(159);
				D(10);
				o(160);
				parseText();
				o(161);
				D(11);
			}
		} catch (RecognitionException re) {
			_localctx.g = re;
			f.a(this, re);
			f.c(this, re);
		} finally {
			w();
		}
		return _localctx;
	}

	/**
	 * parseText calls no other parse method, so this node never has child rule nodes.
	 */
	public static class TextNode extends ParserRuleContext {
		public TextNode(ParserRuleContext parent, int invokingState) {
			super(parent, invokingState);
		}

		@Override
		public int e() {
			return RULE_text;
		}

		@Override
		public void m(r6.ParseTreeListener listener) {
			if (listener instanceof ParserVisitor)
				((ParserVisitor) listener).enterText(this);
		}

		@Override
		public void n(r6.ParseTreeListener listener) {
			if (listener instanceof ParserVisitor)
				((ParserVisitor) listener).exitText(this);
		}
	}

	/**
	 * Reads one or more tokens of type 3, 12 or 13 (space, NUMBER, ANY). The body always runs
	 * once, and decision 12 decides each further round, with 2 or 0 ending it as in parseBold.
	 */
	public final TextNode parseText() throws RecognitionException {
		TextNode _localctx = new TextNode(i, k());
		v(_localctx, 38, 19);
		int _la;
		try {
			int _alt;
			u(_localctx, 1);
			{
				o(164);
				f.f(this);
				_alt = 1;
				do {
					switch (_alt) {
					case 1: {
						{
							o(163);
							_la = g.b(1);
							// Consume one text token, otherwise let the error handler recover inline
							if (!((_la & ~0x3f) == 0 && ((1L << _la) & ((1L << 3) | (1L << 12) | (1L << 13))) != 0)) {
								// For a type outside the set, no token is taken in this branch;
								// only the handler call runs.
								f.d(this);
							} else {
								if (g.b(1) == -1)
									n = true;
								f.b(this);
								r();
							}

						}
					}
						break;
					default:
						throw new NoViableAltException(this);
					}
					o(166);
					f.f(this);
					_alt = i().d(g, 12, i);
				} while (_alt != 2 && _alt != 0);
			}
		} catch (RecognitionException re) {
			_localctx.g = re;
			f.a(this, re);
			f.c(this, re);
		} finally {
			w();
		}
		return _localctx;
	}

	/**
	 * The DFA array below is sized from this ATN's decision count, so the ATN must exist first.
	 * Static initializers run in textual order, and this declaration comes before that block.
	 */
	public static final o6.ATN _atn = new o6.ATNDeserializer().deserialize("".toCharArray());
	protected static final p6.DFA[] decisionToDFA;
	static {
		// One DFA per decision of the ATN
		decisionToDFA = new p6.DFA[_atn.getNumberOfDecisions()];
		// The parse methods above pass decisions 1, 5, 6, 7, 8, 9, 11 and 12 to their prediction
		// calls.
		for (int i = 0; i < _atn.getNumberOfDecisions(); i++) {
			decisionToDFA[i] = new p6.DFA(_atn.getDecisionState(i), i);
		}
	}
}
