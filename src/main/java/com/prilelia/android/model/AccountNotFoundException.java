/*
 * A checked exception, not an IOException, whose message names the account's username.
 */
package com.prilelia.android.model;

/**
 * The server does not know the tasks account, or will not let it in.
 */
public class AccountNotFoundException extends Exception {

    public AccountNotFoundException(TasksAccount account) {
        super("Account not found: " + account.getUsername());
    }
}
