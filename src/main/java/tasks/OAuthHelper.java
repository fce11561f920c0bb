/*
 * Obtains OAuth 2.0 tokens by posting a form to a token endpoint: refreshAccessToken does this for
 * Google accounts and refreshMicrosoftAccessToken for Office 365, both through fetchToken.
 * fetchToken builds the form, runs postTokenRequest on a new thread and waits on a shared lock for
 * up to 30 seconds. The worker hands back the parsed TokenResponse, any IOException and a done
 * flag through one-element arrays. The static client, with 19-second timeouts, also carries the
 * task requests made by GoogleTasksApi.
 */
package tasks;

import android.content.ContentResolver;

import com.prilelia.android.foundation.DebugLog;
import com.prilelia.android.foundation.RequestTimeoutException;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import auth.OAuthTokenSource;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.map.ObjectMapper;

public class OAuthHelper {

    /** The Microsoft identity platform's token endpoint and the app's client id there (Office 365 accounts). */
    public static final String MICROSOFT_TOKEN_URI = "https://login.microsoftonline.com/common/oauth2/v2.0/token";

    public static final String MICROSOFT_CLIENT_ID = "YOUR_CLIENT_ID";

    /**
     * Shared by every request in this package; cache(null) means responses are never stored in an
     * HTTP cache.
     */
    public static OkHttpClient client = new OkHttpClient.Builder()
            .connectTimeout(19L, TimeUnit.SECONDS)
            .readTimeout(19L, TimeUnit.SECONDS)
            .writeTimeout(19L, TimeUnit.SECONDS)
            .cache(null)
            .build();

    /**
     * Holds a parsed token reply and can serve as an OAuthTokenSource that hands out the fixed
     * token and type. Its authenticateOAuth2 does nothing, so it never renews itself.
     */
    public static class TokenResponse implements OAuthTokenSource {

        public String accessToken;

        public String refreshToken;

        public String tokenType;

        /**
         * Lifetime in seconds as read from expires_in; refreshAuth turns it into an absolute
         * expiry date.
         */
        public int expiresIn;

        @Override
        public String getOauth2accesstoken(ContentResolver contentResolver) {
            return this.accessToken;
        }

        @Override
        public void authenticateOAuth2(ContentResolver contentResolver, boolean authFromLogo) throws IOException {

        }

        @Override
        public String getOauth2tokentype() {
            return this.tokenType;
        }
    }

    /**
     * Sends a refresh_token grant when refreshToken is non-null, or otherwise an
     * authorization_code grant with code and a localhost redirect. client_secret is added only
     * when given. It pauses 2 seconds first. It returns the parsed token, or null when the
     * endpoint answers with an error status. It throws the worker's IOException, or
     * RequestTimeoutException after 30 seconds without an answer.
     */
    public static TokenResponse fetchToken(String code, String refreshToken, String clientId, String clientSecret, String tokenURI) throws IOException {

        // One-element arrays let the worker lambda pass results back, because captured locals must
        // be effectively final.
        final TokenResponse[] responseToken = {null};

        try {
            Thread.sleep(2000);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        MultipartBody.Builder formBodyBuilder = new MultipartBody.Builder();
        formBodyBuilder.setType(MultipartBody.FORM);
        if (refreshToken != null) {
            formBodyBuilder.addFormDataPart("refresh_token", refreshToken);
            formBodyBuilder.addFormDataPart("grant_type", "refresh_token");
        } else {
            formBodyBuilder.addFormDataPart("code", code);
            formBodyBuilder.addFormDataPart("redirect_uri", "http://localhost");
            formBodyBuilder.addFormDataPart("grant_type", "authorization_code");
        }
        formBodyBuilder.addFormDataPart("client_id", clientId);
        if (clientSecret != null) {
            formBodyBuilder.addFormDataPart("client_secret", clientSecret);
        }
        boolean[] done = new boolean[1];
        Object lock = new Object();
        IOException[] exception = new IOException[1];
        // Run the request on its own thread and wait at most 30 seconds for it
        Thread thread = new Thread(() -> postTokenRequest(tokenURI, formBodyBuilder, refreshToken, responseToken, exception, done, lock));
        thread.start();
        try {
            synchronized (lock) {
                // A request already done has notified before this wait.
                if (!done[0]) {
                    lock.wait(30000);
                }
            }
        } catch (InterruptedException e) {
            // An interrupted wait falls through to the checks below, so it ends as a timeout
            // unless the worker has already finished.
            e.printStackTrace();
        }
        if (exception[0] != null) {
            throw exception[0];
        }
        // If the worker is still not done, it is interrupted and a timeout is reported, even if
        // the request would later have succeeded.
        if (!done[0]) {
            thread.interrupt();
            throw new RequestTimeoutException("Timeout");
        }
        return responseToken[0];
    }

    public static TokenResponse refreshAccessToken(String code, String refreshToken, boolean newClientID) throws IOException {
        // Only the new client id is accepted, and the Google endpoint is called without a client
        // secret.
        if (!newClientID) {
            throw new RuntimeException("Old client ID not supported anymore");
        } else {
            return fetchToken(code, refreshToken, "YOUR_CLIENT_ID.apps.googleusercontent.com", null, "https://accounts.google.com/o/oauth2/token");
        }

    }

    /** Renews an Office 365 access token at the Microsoft identity platform; without a new refresh token, the response keeps the old one. */
    public static TokenResponse refreshMicrosoftAccessToken(String refreshToken) throws IOException {
        TokenResponse response = fetchToken(null, refreshToken, MICROSOFT_CLIENT_ID, null, MICROSOFT_TOKEN_URI);
        if (response != null && response.refreshToken == null) {
            response.refreshToken = refreshToken;
        }
        return response;
    }

    /**
     * Runs on the worker thread and posts the form. On success it parses access_token, expires_in
     * and token_type, plus refresh_token when present. An error status only logs the code and
     * body, and a successful reply without a body is skipped; both leave responseToken null.
     */
    private static void postTokenRequest(String tokenURI, MultipartBody.Builder formBodyBuilder, String refreshToken, TokenResponse[] responseToken, IOException[] exception, boolean[] done, Object lock) {
        try {
            Request.Builder requestBuilder = new Request.Builder()
                    .url(tokenURI)
                    .addHeader("Content-Type", "application/x-www-form-urlencoded").post(formBodyBuilder.build());
            Response response = client.newCall(requestBuilder.build()).execute();
            if (!response.isSuccessful()) {
                String body = (response.body() != null) ? (response.body().string()) : "";
                DebugLog.log("Exception received: " + response.code() + " refresh token: " + ((refreshToken != null) ? ("yes") : "no") + " " + body);
            } else {
                if (response.body() != null) {
                    String json = response.body().string();
                    ObjectMapper mapper = new ObjectMapper();
                    JsonNode jsonNode = mapper.readTree(json);
                    responseToken[0] = new TokenResponse();
                    responseToken[0].accessToken = jsonNode.get("access_token").getValueAsText();
                    responseToken[0].expiresIn = jsonNode.get("expires_in").getIntValue();
                    responseToken[0].tokenType = jsonNode.get("token_type").getValueAsText();
                    if (jsonNode.get("refresh_token") != null) {
                        responseToken[0].refreshToken = jsonNode.get("refresh_token").getValueAsText();
                    }
                }
            }
            response.close();
        } catch (IOException e) {
            exception[0] = e;
        } finally {
            // Set under the lock, before notifyAll, so that the waiter sees it.
            synchronized (lock) {
                done[0] = true;
                lock.notifyAll();
            }
        }
    }
}
