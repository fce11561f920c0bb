// Stand-in for ANTLR 4.7's NoViableAltException (runtime names as MarkupParser uses them).
package n6;

public class s_2 extends w_2 {
	public s_2(t_2 recognizer) {
		super(recognizer, "no viable alternative");
	}
}
