/*
 * Sends the push token to each LOCAL_SYNC account that has a url, and remembers per account the
 * last token its server accepted so later calls skip it. The HTTP call runs synchronously on the
 * calling thread.
 */
package com.prilelia.android.controller;

import com.prilelia.android.foundation.DebugLog;
import com.prilelia.android.model.Account;
import com.prilelia.android.persistency.DatabaseHelper;

import app.http.HttpClientFactory;
import app.push.FirebaseIds;
import okhttp3.FormBody;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Registers the device's push token with the app's own sync server (each LOCAL_SYNC account's
 * url), so that it pushes "refresh" when a calendar changes there.
 */
public class PushRegistration {

    /** Registers once per token and server, or again when forced. */
    public static void register(boolean force) {
        String token = FirebaseIds.INSTANCE.getFtoken();
        if (token == null) {
            return;
        }
        for (Account account : DatabaseHelper.getInstance().loadAll(Account.class)) {
            if (account.getAccountType() != Account.AccountType.LOCAL_SYNC || account.getUrl() == null) {
                continue;
            }
            // Account pk 7 keeps its token under "pushregistered7".
            String key = "pushregistered" + account.getPk();
            // Skipped only when the stored token equals the current one, so a changed token is
            // sent again.
            if (!force && token.equals(com.prilelia.android.persistency.Preferences.getString(key))) {
                continue;
            }
            Request request = new Request.Builder().url(account.getUrl() + "/push/register")
                    .post(new FormBody.Builder().add("token", token).add("user", String.valueOf(account.getUsername())).build()).build();
            try (Response response = HttpClientFactory.getClient().newCall(request).execute()) {
                if (response.isSuccessful()) {
                    // The token is stored only on success, so a failed or refused registration is
                    // retried on the next call.
                    com.prilelia.android.persistency.Preferences.setString(key, token);
                }
            } catch (Exception e) {
                // Caught per account, so one unreachable server does not stop the others.
                DebugLog.logException(e);
            }
        }
    }
}
