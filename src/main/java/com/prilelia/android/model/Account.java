/*
 * Holds one calendar account's settings and credentials and keeps its OAuth2 access token current.
 * authenticateOAuth2 checks the stored token and expiry, and only when needed asks OAuthHelper for
 * a new token for Google or Microsoft Graph accounts. It then stores the token, type and expiry on
 * the object and saves it through DatabaseHelper.
 */
package com.prilelia.android.model;

import android.content.ContentResolver;

import java.io.IOException;

import java.util.Date;

import auth.AuthAccount;
import com.prilelia.android.foundation.AuthException;
import com.prilelia.android.persistency.DatabaseHelper;
import tasks.OAuthHelper;

/** A calendar account: its kind, server, credentials and OAuth2 tokens. */
public class Account extends Entity implements AuthAccount {

    public enum AccountType {
        GOOGLE_CALENDAR, WEBCAL_CALENDAR, EXCHANGE_EWS_CALENDAR, EVERNOTE, CALDAV_CALENDAR, LOCAL_CALENDAR, LOCAL_SYNC
    }

    private AccountType accountType;
    private AccountAuthType accountAuthType;
    private String name;
    private String username;
    private String password;
    private String url;
    private String userEmail;
    private int calDAVDepth = 1;
    private boolean visible = true;
    private String oauth2accesstoken;
    private String oauth2refreshtoken;
    /**
     * Holds "Bearer" until a refresh stores the server's token type.
     */
    private String oauth2tokentype = "Bearer";
    private Date oauth2expireson;
    private String exchangeSharedCalendars;

    public String getDisplayName() { return name != null ? name : username; }

    public boolean isOAuth2() { return accountAuthType != null; }

    public String getPassword(ContentResolver contentResolver) { return password; }

    public String getOauth2accesstoken(ContentResolver contentResolver) { return oauth2accesstoken; }

    public String getOauth2tokentype() { return oauth2tokentype; }

    /**
     * Makes sure the account holds an access token still valid (always a new one with force): a
     * Google or Microsoft Graph account renews it with its refresh token, as a Google or Office 365
     * tasks account does (tasks.OAuthHelper), and stores it; renewing any other is left to sign-in.
     */
    public void authenticateOAuth2(ContentResolver contentResolver, boolean force) throws IOException {
        // The stored token is reused unless forced or expired. A missing expiry counts as never
        // expiring, and a missing token always leads to a refresh.
        if (!force && oauth2accesstoken != null && (oauth2expireson == null || oauth2expireson.after(new Date()))) {
            return;
        }
        boolean microsoft = accountAuthType == AccountAuthType.MICROSOFT_GRAPH_API;
        // Any other auth type, null included, throws here even with force, before any network
        // call.
        if (accountAuthType != AccountAuthType.GOOGLE_NEW_CLIENT_ID && !microsoft) {
            throw new IOException("OAuth2 sign-in needed for " + getDisplayName());
        }
        OAuthHelper.TokenResponse response = microsoft ? OAuthHelper.refreshMicrosoftAccessToken(oauth2refreshtoken) : OAuthHelper.refreshAccessToken(null, oauth2refreshtoken, true);
        if (response == null) {
            // No response means the refresh failed. AuthException is an IOException, so it fits
            // the throws clause.
            throw new AuthException();
        }
        // Only the Microsoft response's refresh token replaces the stored one; a Google account
        // keeps its refresh token across refreshes.
        if (microsoft) {
            oauth2refreshtoken = response.refreshToken;
        }
        oauth2accesstoken = response.accessToken;
        oauth2tokentype = response.tokenType;
        // Expire 10 seconds early
        oauth2expireson = new Date(System.currentTimeMillis() + (response.expiresIn - 10) * 1000L);
        // With expiresIn 3600 the stored expiry is 3,590 seconds from now. Saving persists the
        // token, type and expiry so a later load reuses them.
        DatabaseHelper.getInstance().save(this);
    }

    public AccountType getAccountType() { return accountType; }
    public AccountAuthType getAccountAuthType() { return accountAuthType; }
    public String getName() { return name; }
    public String getUsername() { return username; }
    public String getUrl() { return url; }
    public String getUserEmail() { return userEmail; }
    public int getCalDAVDepth() { return calDAVDepth; }
    public boolean isVisible() { return visible; }
    public Date getOauth2expireson() { return oauth2expireson; }
    public void setOauth2expireson(Date oauth2expireson) { this.oauth2expireson = oauth2expireson; }
    public String getExchangeSharedCalendars() { return exchangeSharedCalendars; }
    public void setExchangeSharedCalendars(String exchangeSharedCalendars) { this.exchangeSharedCalendars = exchangeSharedCalendars; }
}
