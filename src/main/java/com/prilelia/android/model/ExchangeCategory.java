/*
 * Stores one colour category row per account and category kind; every field is public, and the
 * public constructor sets all of them.
 */
package com.prilelia.android.model;

/** A colour category of an Exchange account, for its calendar or its tasks (accountType). */
public class ExchangeCategory extends Entity {

    public enum AccountType { TASKS, CALENDAR }

    public int fkAccount;
    public AccountType accountType;
    public String name;
    public int colorCode;
    public String keyboardShortcut;
    public String guid;

    /**
     * Package-private and empty, leaving every field at 0 or null.
     */
    ExchangeCategory() {
    }

    public ExchangeCategory(int fkAccount, AccountType accountType, String name, int colorCode, String keyboardShortcut, String guid) {
        this.fkAccount = fkAccount;
        this.accountType = accountType;
        this.name = name;
        this.colorCode = colorCode;
        this.keyboardShortcut = keyboardShortcut;
        this.guid = guid;
    }
}
