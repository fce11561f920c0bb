/*
 * Answers the authorize and token endpoints from in-memory codes and refresh tokens, and hands
 * each new access token to GraphServer.
 */
package graph;

import com.sun.net.httpserver.HttpExchange;

import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

import gtasks.GoogleTasksServer;

/**
 * Stand-in for the Microsoft identity platform's OAuth2 v2.0 endpoints
 * (login.microsoftonline.com/common/oauth2/v2.0), served by GraphServer's HTTPS server under that
 * second name (stubs/test/hosts). The authorize page (client_id, redirect_uri, response_type=code)
 * takes the user as signed in and redirects to redirect_uri with a one-time code, or, when the user
 * refuses (consent false), with error=access_denied. The token endpoint exchanges a code, for the
 * client id and redirect it was given to, or a refresh token for a new access token, which Graph
 * takes from then on, and a new refresh token (the one used is spent); anything else gets
 * invalid_grant.
 */
public class MicrosoftSignIn {
    public static final String HOST = "login.microsoftonline.com";
    private static final String PATH = "/common/oauth2/v2.0/";

    /** Whether the user accepts the sign-in on the authorize page. */
    public boolean consent = true;
    /** Each open code to its client id and redirect. */
    private final Map<String, String> codes = new HashMap<>();
    private final Set<String> refreshTokens = new HashSet<>();
    private final Consumer<String> graphToken;
    private int next = 1;

    MicrosoftSignIn(Consumer<String> graphToken) {
        this.graphToken = graphToken;
    }

    /** A refresh token, as an earlier sign-in would have issued it. */
    public synchronized String issueRefreshToken() {
        String token = "M.R" + next++;
        refreshTokens.add(token);
        return token;
    }

    synchronized void handle(HttpExchange ex) throws Exception {
        String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        Map<String, String> p = GoogleTasksServer.params(ex.getRequestURI().getRawQuery(), ex.getRequestHeaders().getFirst("Content-Type"), body);
        String path = ex.getRequestURI().getPath();
        if (path.equals(PATH + "authorize") && p.get("client_id") != null && p.get("redirect_uri") != null && "code".equals(p.get("response_type"))) {
            String answer = "error=access_denied&error_description=" + URLEncoder.encode("AADSTS65004: User declined to consent to access the app.", StandardCharsets.UTF_8);
            if (consent) {
                answer = "code=M.C" + next;
                codes.put("M.C" + next++, p.get("client_id") + " " + p.get("redirect_uri"));
            }
            // Unlike the Microsoft identity platform, which sends a request's state parameter back
            // on the redirect, this redirect carries only the code or the error.
            ex.getResponseHeaders().set("Location", p.get("redirect_uri") + "?" + answer);
            ex.sendResponseHeaders(302, -1);
            ex.close();
        } else if (path.equals(PATH + "token")) {
            boolean granted = "authorization_code".equals(p.get("grant_type"))
                    ? (p.get("client_id") + " " + p.get("redirect_uri")).equals(codes.remove(p.get("code")))
                    : "refresh_token".equals(p.get("grant_type")) && p.get("client_id") != null && refreshTokens.remove(p.get("refresh_token"));
            if (!granted) {
                send(ex, 400, new JSONObject().put("error", "invalid_grant").put("error_description", "AADSTS70000: The provided grant is invalid or expired."));
                return;
            }
            String accessToken = "EwB" + next++;
            graphToken.accept(accessToken);
            send(ex, 200, new JSONObject().put("token_type", "Bearer").put("expires_in", 3599).put("access_token", accessToken).put("refresh_token", issueRefreshToken()));
        } else {
            send(ex, 400, new JSONObject().put("error", "invalid_request"));
        }
    }

    private static void send(HttpExchange ex, int status, JSONObject json) throws IOException {
        byte[] bytes = json.toString().getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json");
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }
}
