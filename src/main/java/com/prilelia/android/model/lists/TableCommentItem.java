/*
 * A detail row whose text is HTML for a table.
 */
package com.prilelia.android.model.lists;

/** An event comment that is an HTML table. */
public class TableCommentItem extends DetailItem {
    public TableCommentItem(String html) {
        super(html);
    }
}
