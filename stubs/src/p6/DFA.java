// Stand-in for ANTLR 4.7's DFA (runtime names as MarkupParser uses them): one per decision. The
// stand-in's prediction (o6.ParserATNSimulator) caches no states in it.
package p6;

public class DFA {
	public final int atnStartState;
	public final int decision;

	public DFA(int atnStartState, int decision) {
		this.atnStartState = atnStartState;
		this.decision = decision;
	}
}
