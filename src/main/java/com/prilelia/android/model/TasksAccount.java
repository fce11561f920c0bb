/*
 * Stores a tasks account with its type, server settings and OAuth2 tokens. initTasksManager must
 * run before get_tasksManager returns anything. It picks the sync or manager class from
 * accountType, and for local accounts also from whether a URL is set. authenticateOAuth2 renews
 * the access token in place before requests for Google accounts and for Office 365 accounts that
 * have an expiry. Only the Office 365 path writes the account back to the database. The token
 * getters and setters read and write the fields directly.
 */
package com.prilelia.android.model;

import android.content.ContentResolver;

import com.prilelia.android.persistency.CalendarData;
import com.prilelia.android.persistency.DatabaseHelper;

import java.io.IOException;
import java.util.Date;

import app.tasks.CalDavTaskSync;
import app.exchange.tasks.ExchangeTaskSync;
import app.tasks.GoogleTasksManager;
import app.tasks.LocalGTasksSync;
import app.tasks.LocalTasksSync;
import app.tasks.TasksController;
import app.tasks.toodledo.ToodledoTaskSync;
import auth.AuthAccount;
import tasks.OAuthHelper;

/**
 * A stored tasks account. Its manager, made by initTasksManager from the account's type, holds
 * the account's lists and tasks in memory.
 */
public class TasksAccount extends Entity implements AuthAccount {

    public enum AccountType {
        GOOGLE_TASKS_NEW, LOCAL, CALDAV, ICLOUD, OFFICE365_GRAPH_API, EXCHANGE, TOODLEDO
    }

    /** The scope a CalDAV account syncs. */
    public enum Scope {
        NONE
    }

    /**
     * New accounts are local until setAccountType changes them. initTasksManager branches on this
     * value.
     */
    private AccountType accountType = AccountType.LOCAL;
    private AccountType accountSubType;
    private AccountAuthType accountAuthType;
    private String username;
    private String password;
    private String url;
    private boolean visible = true;
    private boolean googleAppsForDomains;
    private boolean needsConvertToOAuth2;
    private boolean ignoreSSLHostProblems;
    private int calDAVDepth;
    private String oauth2accesstoken;
    private String oauth2refreshtoken;
    /**
     * Starts as "Bearer"; the field is replaced only through setOauth2tokentype.
     */
    private String oauth2tokentype = "Bearer";
    /**
     * Null means no known expiry. authenticateOAuth2 then refreshes a qualifying account on every
     * call, and Office 365 accounts do not qualify while this is null.
     */
    private Date oauth2expireson;

    /** Made by initTasksManager; not stored. */
    private GoogleTasksManager _tasksManager;

    /**
     * Google accounts sync through the Google Tasks API, CalDAV and iCloud accounts with their
     * server (CalDavTaskSync), Office 365 and Exchange accounts with Microsoft To Do
     * (ExchangeTaskSync), Toodledo accounts with Toodledo (ToodledoTaskSync). A local account
     * without a URL keeps its tasks on the device; one with a URL syncs with that sync server
     * (LocalTasksSync).
     */
    public void initTasksManager(TasksController controller, ContentResolver resolver, CalendarData calendarData) {
        // A null accountType makes this switch throw NullPointerException. Every enum value has a
        // case, so the default branch never runs.
        switch (accountType) {
            case GOOGLE_TASKS_NEW:
                _tasksManager = new GoogleTasksManager(controller, true, this);
                break;
            case LOCAL:
                // A null or empty URL keeps the tasks on the device only. Any other URL makes the
                // account sync with that server.
                if (url == null || url.length() == 0) {
                    _tasksManager = new LocalGTasksSync(controller, false, this);
                } else {
                    _tasksManager = new LocalTasksSync(controller, false, this);
                }
                break;
            case CALDAV:
            case ICLOUD:
                _tasksManager = new CalDavTaskSync(controller, this, resolver, calendarData);
                break;
            case OFFICE365_GRAPH_API:
            case EXCHANGE:
                _tasksManager = new ExchangeTaskSync(controller, this, resolver, calendarData);
                break;
            case TOODLEDO:
                _tasksManager = new ToodledoTaskSync(controller, this, resolver, calendarData);
                break;
            default:
                break;
        }
    }

    /**
     * Returns null until initTasksManager has run.
     */
    public GoogleTasksManager get_tasksManager() {
        return _tasksManager;
    }

    public AccountType getAccountType() {
        return accountType;
    }

    public void setAccountType(AccountType accountType) {
        this.accountType = accountType;
    }

    public AccountType getAccountSubType() {
        return accountSubType;
    }

    public AccountAuthType getAccountAuthType() {
        return accountAuthType;
    }

    public boolean isVisible() {
        return visible;
    }

    /** Only Google Tasks keeps the order of the tasks. */
    public boolean isSupportsReordering() {
        // Every account type other than Google Tasks reports false.
        return accountType == AccountType.GOOGLE_TASKS_NEW;
    }

    public boolean isGoogleAppsForDomains() {
        return googleAppsForDomains;
    }

    public boolean isNeedsConvertToOAuth2() {
        return needsConvertToOAuth2;
    }

    public boolean isIgnoreSSLHostProblems() {
        return ignoreSSLHostProblems;
    }

    public int getCalDAVDepth() {
        return calDAVDepth;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getPassword(ContentResolver resolver) {
        return password;
    }

    public String getUrl() {
        return url;
    }

    @Override
    public String getOauth2accesstoken(ContentResolver resolver) {
        return oauth2accesstoken;
    }

    public void setOauth2accesstoken(String token, ContentResolver resolver) {
        this.oauth2accesstoken = token;
    }

    public String getOauth2refreshtoken(ContentResolver resolver) {
        return oauth2refreshtoken;
    }

    public void setOauth2refreshtoken(String token, ContentResolver resolver) {
        this.oauth2refreshtoken = token;
    }

    /**
     * Renews the access token with the refresh token when it has expired, or always when force is
     * set: a Google account's at Google, an Office 365 account's (one with an expiry, as the
     * Microsoft sign-in stores it) at the Microsoft identity platform, which also renews the
     * refresh token; the Office 365 account is saved with them.
     */
    @Override
    public void authenticateOAuth2(ContentResolver resolver, boolean force) throws IOException {
        boolean office365 = accountType == AccountType.OFFICE365_GRAPH_API && oauth2expireson != null;
        // The method returns early for any account that is neither Google with the new client id
        // nor Office 365. It also returns early when not forced and the expiry is known and still
        // ahead. With an expiry at 10:30 and a call at 10:00 without force, nothing is refreshed.
        // With force, or after 10:30, the token is renewed.
        if ((accountAuthType != AccountAuthType.GOOGLE_NEW_CLIENT_ID && !office365) || (!force && oauth2expireson != null && new Date().before(oauth2expireson))) {
            return;
        }
        // Office 365 accounts use the Microsoft refresh, and all others that got this far use the
        // Google refresh.
        OAuthHelper.TokenResponse response = office365
                ? OAuthHelper.refreshMicrosoftAccessToken(oauth2refreshtoken)
                : OAuthHelper.refreshAccessToken(null, oauth2refreshtoken, true);
        // A null response leaves the token, the expiry and the stored account unchanged.
        if (response != null) {
            oauth2accesstoken = response.accessToken;
            // expiresIn is in seconds. The 1000L makes the product a long, so 3600 gives now plus
            // 3,600,000 ms without int overflow.
            oauth2expireson = new Date(System.currentTimeMillis() + response.expiresIn * 1000L);
            if (office365) {
                // Only Office 365 replaces the refresh token and saves the account. The Google
                // path updates the fields in memory only.
                oauth2refreshtoken = response.refreshToken;
                DatabaseHelper.getInstance().save(this);
            }
        }
    }

    @Override
    public String getOauth2tokentype() {
        return oauth2tokentype;
    }

    public void setOauth2tokentype(String tokenType) {
        this.oauth2tokentype = tokenType;
    }

    public Date getOauth2expireson() {
        return oauth2expireson;
    }

    public void setOauth2expireson(Date expiresOn) {
        this.oauth2expireson = expiresOn;
    }
}
