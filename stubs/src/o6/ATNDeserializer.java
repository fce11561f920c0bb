// Stand-in for ANTLR 4.7's ATNDeserializer (runtime names as MarkupParser uses them). It reads no
// serialized ATN: MarkupParser's is empty, and the stand-in's ATN is the markup grammar of
// o6.ParserATNSimulator.
package o6;

public class ATNDeserializer {
	public ATN deserialize(char[] data) {
		// Unlike ANTLR, this rejects any nonempty ATN.
		if (data.length != 0)
			throw new UnsupportedOperationException("the stand-in holds only the markup grammar's ATN");
		return new ATN();
	}
}
