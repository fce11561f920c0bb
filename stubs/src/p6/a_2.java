// Stand-in for ANTLR 4.7's DFA (runtime names as MarkupParser uses them): one per decision. The
// stand-in's prediction (o6.l0_2) caches no states in it.
package p6;

public class a_2 {
	public final int atnStartState;
	public final int decision;

	public a_2(int atnStartState, int decision) {
		this.atnStartState = atnStartState;
		this.decision = decision;
	}
}
