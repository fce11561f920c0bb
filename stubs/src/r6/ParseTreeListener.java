// Stand-in for ANTLR 4.7's ParseTreeListener (runtime names as MarkupParser uses them): the parser
// hands each rule context it enters and exits to the listener (see n6.Parser.addParseListener).
package r6;

public interface ParseTreeListener {
}
