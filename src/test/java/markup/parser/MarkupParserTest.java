/*
 * Drives MarkupParser with a hand-made TokenStream and checks the node tree it builds, the enter
 * and exit calls it makes on a listener, and how it reports and recovers from input that fits no
 * rule. A java.lang.reflect.Proxy implements ParserVisitor so every listener method called is
 * recorded by name without writing each one.
 */
package markup.parser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Proxy;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;

import n6.TokenStream;
import n6.NoViableAltException;
import n6.Parser;
import n6.RecognitionException;

public class MarkupParserTest {
	/**
	 * A token's type is its position in this list plus one, so "- " is 1 and ")" is 11.
	 */
	private static final List<String> LITERALS = Arrays.asList("- ", ". ", " ", "\n", "**", "*", "_", "[", "]", "](", ")");

	/** Token types of a text, as the grammar's vocabulary gives them. */
	private static TokenStream tokens(String text) {
		List<Integer> types = new ArrayList<>();
		// The multi-character literals come before the single-character fallback so "**" and "]("
		// stay whole, and DOTALL lets . match the line break.
		Matcher m = Pattern.compile("- |\\. |\\*\\*|\\]\\(|\\d+|.", Pattern.DOTALL).matcher(text);
		while (m.find()) {
			int literal = LITERALS.indexOf(m.group()) + 1;
			// Digit runs get 12 and any text outside LITERALS gets 13; for "2. " this gives 12
			// then 2.
			types.add(m.group().matches("\\d+") ? 12 : literal > 0 ? literal : 13);
		}
		return new TokenStream() {
			int pos;

			public int b(int k) {
				// Returns the type k tokens ahead, counting from 1 at the current position, or -1
				// past the end.
				return pos + k - 1 < types.size() ? types.get(pos + k - 1) : -1;
			}

			public void consume() {
				pos++;
			}
		};
	}

	@Test
	public void parsesListsSpansAndLinksAndTellsTheVisitor() {
		MarkupParser parser = new MarkupParser(tokens("- *it* item\n2. _under_\n**bold** [plain] and [a link](x.org)\n"));
		List<String> calls = new ArrayList<>();
		parser.addParseListener((ParserVisitor) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { ParserVisitor.class },
				(proxy, method, args) -> {
					calls.add(method.getName());
					return null;
				}));

		MarkupParser.DocumentNode doc = parser.parseDocument();

		List<MarkupParser.ElementNode> elements = doc.getElements();
		assertEquals(3, elements.size());
		assertNotNull(elements.get(0).getBulletList().getSingleLine().getContentSingleLines().get(0).getItalicSingle());
		assertNotNull(elements.get(1).getNumberList().getSingleLine().getContentSingleLines().get(0).getUnderlineSingle());
		List<MarkupParser.ContentNode> line = elements.get(2).getLine().getElements();
		assertEquals(5, line.size());
		assertNotNull(line.get(0).getBold().getElements().get(0).getText());
		assertNotNull(line.get(2).getPlain().getText());
		assertNotNull(line.get(3).getText());
		assertNotNull(line.get(4).getLink().getText());

		assertEquals(Arrays.asList("enterDocument", "enterElement", "enterBulletList", "enterIndent", "exitIndent", "enterSingleLine",
				"enterContentSingleLine", "enterItalicSingle", "enterContentSingleLine", "enterText", "exitText"), calls.subList(0, 11));
		// Every exit must match the latest unmatched enter of the same name and all must close, so
		// the calls nest like the tree.
		Deque<String> open = new ArrayDeque<>();
		for (String call : calls)
			if (call.startsWith("enter"))
				open.push(call.substring(5));
			else
				assertEquals(open.pop(), call.substring(4));
		assertTrue(open.isEmpty());
		assertEquals("exitDocument", calls.get(calls.size() - 1));
	}

	@Test
	public void reportsInputThatFitsNoRuleAndResumesAtTheLineEnd() {
		MarkupParser parser = new MarkupParser(tokens("- **]\n3. ok\n"));
		List<RecognitionException> reported = new ArrayList<>();
		// The override records each exception before passing it on to super.a unchanged.
		parser.f = new Parser.ErrorStrategy() {
			@Override
			public void a(Parser recognizer, RecognitionException e) {
				reported.add(e);
				super.a(recognizer, e);
			}
		};

		MarkupParser.DocumentNode doc = parser.parseDocument();

		assertTrue(reported.get(0) instanceof NoViableAltException);
		// The same exception object is expected on the node of the bold span that "]" broke, and
		// the line after it still parses as a numbered list.
		assertSame(reported.get(0), doc.getElements().get(0).getBulletList().getSingleLine().getContentSingleLines().get(0).getBoldSingle()
				.getContentSingleLine().g);
		assertNotNull(doc.getElements().get(1).getNumberList());
	}
}
