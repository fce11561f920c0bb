// Stand-in for ANTLR 4.7's ATN (runtime names as MarkupParser uses them). MarkupParser's serialized
// ATN is empty; its grammar's 13 decisions are coded in the stand-in's simulator
// (o6.ParserATNSimulator), so this ATN only names them: decision state i stands for decision i.
package o6;

public class ATN {
	static final int DECISIONS = 13;

	/** Number of decisions. */
	public int getNumberOfDecisions() {
		return DECISIONS;
	}

	/** The decision state of a decision. */
	public int getDecisionState(int decision) {
		// This returns an int, where ANTLR returns the DecisionState object.
		return decision;
	}
}
