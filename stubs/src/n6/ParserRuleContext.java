// Stand-in for ANTLR 4.7's ParserRuleContext (runtime names as MarkupParser uses them): a node of the
// parse tree, holding the rule contexts the parser entered below it.
package n6;

import java.util.ArrayList;
import java.util.List;

public abstract class ParserRuleContext {
	final ParserRuleContext parent;
	final int invokingState;
	/**
	 * This holds only rule contexts, unlike ANTLR, whose children also hold the matched tokens as
	 * terminal nodes.
	 */
	final List<ParserRuleContext> children = new ArrayList<>();
	/** The recognition error that ended this rule, if any. */
	public RecognitionException g;

	public ParserRuleContext(ParserRuleContext parent, int invokingState) {
		this.parent = parent;
		this.invokingState = invokingState;
	}

	/** Rule index. */
	public abstract int e();

	/** Hands this context to a listener on entering the rule. */
	public abstract void m(r6.ParseTreeListener listener);

	/** Hands this context to a listener on exiting the rule. */
	public abstract void n(r6.ParseTreeListener listener);

	/** The i-th child context of a type, or null. */
	public <T extends ParserRuleContext> T p(Class<T> type, int i) {
		for (ParserRuleContext child : children)
			if (type.isInstance(child) && i-- == 0)
				return type.cast(child);
		return null;
	}

	/** The child contexts of a type. */
	public <T extends ParserRuleContext> List<T> q(Class<T> type) {
		List<T> found = new ArrayList<>();
		for (ParserRuleContext child : children)
			if (type.isInstance(child))
				found.add(type.cast(child));
		return found;
	}
}
