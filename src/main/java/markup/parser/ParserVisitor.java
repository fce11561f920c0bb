/*
 * Declares one enter and one exit callback for each node kind in MarkupParser's tree. Because
 * enter comes before a node's children and exit after them, calls nest properly: an implementation
 * can open formatting state in enter and close it in the matching exit. Implementers must provide
 * every pair, even for kinds they ignore. The kinds ending in Single mirror Content, Bold, Italic,
 * Underline, Plain and Link in name.
 */
package markup.parser;

import r6.ParseTreeListener;

/** Listener for the rule contexts of {@link MarkupParser}, entered and exited as they are parsed. */
public interface ParserVisitor extends ParseTreeListener {
	/**
	 * ctx is the node being entered or left, and its children are visited between the two calls of
	 * its pair.
	 */
	void enterDocument(MarkupParser.DocumentNode ctx);
	void exitDocument(MarkupParser.DocumentNode ctx);

	void enterElement(MarkupParser.ElementNode ctx);
	void exitElement(MarkupParser.ElementNode ctx);

	void enterBulletList(MarkupParser.BulletListNode ctx);
	void exitBulletList(MarkupParser.BulletListNode ctx);

	void enterNumberList(MarkupParser.NumberListNode ctx);
	void exitNumberList(MarkupParser.NumberListNode ctx);

	void enterIndent(MarkupParser.IndentNode ctx);
	void exitIndent(MarkupParser.IndentNode ctx);

	void enterSingleLine(MarkupParser.SingleLineNode ctx);
	void exitSingleLine(MarkupParser.SingleLineNode ctx);

	void enterLine(MarkupParser.LineNode ctx);
	void exitLine(MarkupParser.LineNode ctx);

	void enterContent(MarkupParser.ContentNode ctx);
	void exitContent(MarkupParser.ContentNode ctx);

	/**
	 * Bold, Italic and Underline nodes may sit inside one another, so an exit always closes the
	 * innermost node still open.
	 */
	void enterBold(MarkupParser.BoldNode ctx);
	void exitBold(MarkupParser.BoldNode ctx);

	void enterItalic(MarkupParser.ItalicNode ctx);
	void exitItalic(MarkupParser.ItalicNode ctx);

	void enterUnderline(MarkupParser.UnderlineNode ctx);
	void exitUnderline(MarkupParser.UnderlineNode ctx);

	void enterPlain(MarkupParser.PlainNode ctx);
	void exitPlain(MarkupParser.PlainNode ctx);

	void enterLink(MarkupParser.LinkNode ctx);
	void exitLink(MarkupParser.LinkNode ctx);

	void enterContentSingleLine(MarkupParser.ContentSingleLineNode ctx);
	void exitContentSingleLine(MarkupParser.ContentSingleLineNode ctx);

	void enterBoldSingle(MarkupParser.BoldSingleNode ctx);
	void exitBoldSingle(MarkupParser.BoldSingleNode ctx);

	void enterItalicSingle(MarkupParser.ItalicSingleNode ctx);
	void exitItalicSingle(MarkupParser.ItalicSingleNode ctx);

	void enterUnderlineSingle(MarkupParser.UnderlineSingleNode ctx);
	void exitUnderlineSingle(MarkupParser.UnderlineSingleNode ctx);

	void enterPlainSingle(MarkupParser.PlainSingleNode ctx);
	void exitPlainSingle(MarkupParser.PlainSingleNode ctx);

	void enterLinkSingle(MarkupParser.LinkSingleNode ctx);
	void exitLinkSingle(MarkupParser.LinkSingleNode ctx);

	void enterText(MarkupParser.TextNode ctx);
	void exitText(MarkupParser.TextNode ctx);
}
