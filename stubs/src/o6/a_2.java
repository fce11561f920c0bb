// Stand-in for ANTLR 4.7's ATN (runtime names as MarkupParser uses them). MarkupParser's serialized
// ATN is empty; its grammar's 13 decisions are coded in the stand-in's simulator (o6.l0_2), so this
// ATN only names them: decision state i stands for decision i.
package o6;

public class a_2 {
	static final int DECISIONS = 13;

	/** Number of decisions. */
	public int e() {
		return DECISIONS;
	}

	/** The decision state of a decision. */
	public int c(int decision) {
		return decision;
	}
}
