/*
 * Pairs each kind of keyword action with its label resource; an action itself stores only the int
 * type.
 */
package com.prilelia.android.model;

import com.prilelia.androidtrial.R;

/** What a keyword does; type is the ordinal of its ActionType. */
public class KeywordAction {

    public enum ActionType {
        CALL(R.string.keywordaction_call), SMS(R.string.keywordaction_sms), OPEN(R.string.open);

        private final int labelRes;

        ActionType(int labelRes) {
            this.labelRes = labelRes;
        }

        public int getLabelRes() { return labelRes; }
    }

    /**
     * Stored as a number, so reordering or inserting ActionType constants changes which action an
     * existing value means.
     */
    private final int type;

    public KeywordAction(int type) {
        this.type = type;
    }

    public int getType() { return type; }
}
