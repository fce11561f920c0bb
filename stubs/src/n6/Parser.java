// Stand-in for ANTLR 4.7's Parser and its DefaultErrorStrategy (runtime names as MarkupParser uses
// them): matches the token types of a TokenStream, builds the tree of rule contexts and hands each
// to the parse listeners on entry and exit.
package n6;

import java.util.ArrayList;
import java.util.List;

public abstract class Parser {
	/** The prediction for the parser's decisions. */
	protected o6.ParserATNSimulator b;
	public ErrorStrategy f = new ErrorStrategy();
	protected TokenStream g;
	/** The rule context being parsed. */
	protected ParserRuleContext i;
	/** Whether the end of input was matched. */
	protected boolean n;
	private int state = -1;
	private final List<r6.ParseTreeListener> listeners = new ArrayList<>();

	public Parser(TokenStream input) {
		g = input;
	}

	/** Vocabulary. */
	public abstract Vocabulary getVocabulary();

	/** Rule names. */
	public abstract String[] getRuleNames();

	/** ATN. */
	public abstract o6.ATN getATN();

	public o6.ParserATNSimulator i() {
		return b;
	}

	public int k() {
		return state;
	}

	public void o(int atnState) {
		state = atnState;
	}

	public void addParseListener(r6.ParseTreeListener listener) {
		listeners.add(listener);
	}

	/** Matches and consumes a token of the type, else lets the error strategy recover inline. */
	public void D(int tokenType) {
		if (g.b(1) != tokenType) {
			// This always ends in the RecognitionException thrown by ErrorStrategy.d, where
			// ANTLR's recoverInline first tries single-token deletion or insertion.
			f.d(this);
			return;
		}
		if (tokenType == -1)
			n = true;
		f.b(this);
		r();
	}

	/** Consumes the current token. */
	public void r() {
		if (g.b(1) != -1)
			g.consume();
	}

	/** Enters a rule: the context joins its parent's children. */
	public void v(ParserRuleContext ctx, int atnState, int ruleIndex) {
		o(atnState);
		if (ctx.parent != null)
			ctx.parent.children.add(ctx);
		i = ctx;
		for (r6.ParseTreeListener listener : listeners)
			ctx.m(listener);
	}

	/** Enters an alternative of the rule. */
	public void u(ParserRuleContext ctx, int alt) {
		i = ctx;
	}

	/** Exits the current rule, back to its parent. */
	public void w() {
		for (r6.ParseTreeListener listener : listeners)
			i.n(listener);
		o(i.invokingState);
		i = i.parent;
	}

	/**
	 * Reports the first error of a run (up to the next matched token) and resumes at the end of the
	 * line.
	 */
	public static class ErrorStrategy {
		private boolean recovering;

		/** Syncs before a decision: errors show at the prediction or match that follows. */
		public void f(Parser parser) {
		}

		/** Reports an error. */
		public void a(Parser parser, RecognitionException e) {
			if (recovering)
				return;
			recovering = true;
			// Errors print straight to stderr, where ANTLR hands them to the parser's error
			// listeners.
			System.err.println("markup: " + e.getMessage());
		}

		/** Recovers after an error: skips to the end of the line. */
		public void c(Parser parser, RecognitionException e) {
			// This skips to the next NEWLINE or the end of input, where ANTLR consumes up to a
			// token in the rule's recovery set.
			while (parser.g.b(1) != o6.ParserATNSimulator.NEWLINE && parser.g.b(1) != -1)
				parser.r();
		}

		/** Recovers from a mismatched token inside a rule. */
		public void d(Parser parser) {
			throw new RecognitionException(parser, "mismatched input");
		}

		/** A token matched: errors are reported again. */
		public void b(Parser parser) {
			recovering = false;
		}
	}
}
