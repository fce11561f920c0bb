/*
 * Builds and caches OkHttp clients set up from stored proxy preferences and long timeouts, and
 * offers a blocking GET that returns the body as UTF-8 text. getClient and getTrustAllClient each
 * keep one client and rebuild it whenever a key made from the proxy preferences changes, so
 * preference edits take effect on the next call. Both getters are synchronized, so a cached client
 * and its key are always read and replaced together. fetchString sends its request through
 * getClient and newRequestBuilder.
 */
package app.http;

import android.content.Context;

import com.prilelia.android.persistency.Preferences;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.nio.charset.StandardCharsets;
import java.security.cert.CertificateException;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import okhttp3.Call;
import okhttp3.Credentials;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.apache.commons.lang3.StringUtils;

/**
 * Factory for OkHttp clients, applying timeouts and the configured proxy.
 */
public class HttpClientFactory {

    /**
     * Media type for JSON request bodies encoded as UTF-8.
     */
    public static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");

    public static Request.Builder newRequestBuilder(String url, String authorization) {
        // Every request carries the same fixed User-Agent. The Authorization header is added only
        // when a value is given, so a null value means no such header.
        Request.Builder builder = new Request.Builder().addHeader("User-Agent", "PlannerDesktop (gzip)").url(url);
        if (authorization!=null) {
            builder.addHeader("Authorization", authorization);
        }
        return builder;
    }

    /**
     * Whether OkHttp is available; always true.
     */
    public static boolean isAvailable(Context context) {
        // Ignores the context and always reports true.
        return true;
    }


    /**
     * Create an OkHttp client that trusts every certificate and host name.
     */
    public static OkHttpClient createTrustAllClient() {
        try {
            // Trust manager that accepts all certificates.
            final TrustManager[] trustAllCerts = new TrustManager[]{new X509TrustManager() {
                @Override
                public void checkClientTrusted(java.security.cert.X509Certificate[] chain, String authType) throws CertificateException {
                }

                @Override
                public void checkServerTrusted(java.security.cert.X509Certificate[] chain, String authType) throws CertificateException {
                }

                @Override
                public java.security.cert.X509Certificate[] getAcceptedIssuers() {
                    return new java.security.cert.X509Certificate[]{};
                }
            }
            };
            SSLContext sslContext = SSLContext.getInstance("SSL");
            sslContext.init(null, trustAllCerts, new java.security.SecureRandom());
            final SSLSocketFactory sslSocketFactory = sslContext.getSocketFactory();
            OkHttpClient.Builder httpClientBuilder = new OkHttpClient.Builder();
            httpClientBuilder.sslSocketFactory(sslSocketFactory, (X509TrustManager) trustAllCerts[0]);
            httpClientBuilder.hostnameVerifier(new HostnameVerifier() {
                @Override
                public boolean verify(String hostname, SSLSession session) {
                    return true;
                }
            });
            OkHttpClient client = httpClientBuilder.build();
            return client;
        } catch (Exception e) {
            // Any failure while setting up the SSL context is rethrown unchecked as a
            // RuntimeException.
            throw new RuntimeException(e);
        }
    }

    public static String fetchString(String url, String authorization) throws IOException {
        OkHttpClient client = getClient();
        Request request = newRequestBuilder(url, authorization).build();
        Call call = client.newCall(request);
        Response response = call.execute();
        // A 404 is reported apart from other non-success codes. In both cases the response is
        // closed before throwing so that its connection is released.
        if (response.code()==404) {
            response.close();
            throw new IOException("HTTP 404 not found");
        }
        if (!response.isSuccessful()) {
            response.close();
            throw new IOException("Not successful: " + url);
        }
        // Stays null when the response has no body. The body is closed in finally even if reading
        // fails.
        String result = null;
        ResponseBody body = response.body();
        if (body!=null) {
            try {
                result = body.source().readString(StandardCharsets.UTF_8);
            } finally {
                body.close();
            }
        }
        return result;
    }


    /**
     * The cached client and the proxy key it was built with. Both are changed only inside the
     * synchronized getClient.
     */
    private static OkHttpClient client;
    private static String clientProxyKey;
    /**
     * Joins the proxy flag, port, host, user and password with semicolons. A change to any of them
     * gives a different key, and a different key is what triggers a rebuild.
     */
    private static String getProxyKey() {
        return Preferences.getBoolean("useproxy", false) + ";" + Preferences.getInteger("proxyport", 8080) + ";" +
                Preferences.getString("proxyhost") + ";" + Preferences.getString("proxyuser") + ";" +
                Preferences.getString("proxypassword");
    }

    public static synchronized OkHttpClient getClient() {
        // The client is built on first use or when the key differs, and StringUtils.equals copes
        // with the key still being null. The key is read again after building, so a preference
        // that changes in between causes one more rebuild on the next call.
        if (client == null || !StringUtils.equals(clientProxyKey, getProxyKey())) {
            OkHttpClient.Builder builder = new OkHttpClient.Builder();
            applyTimeouts(builder);
            client = applyProxy(builder)
                    .build();
            clientProxyKey = getProxyKey();
        }
        return client;
    }

    private static void applyTimeouts(OkHttpClient.Builder builder) {
        // 2*60+25 is 145 seconds, used for the connect, read and write timeouts alike. Redirects
        // are followed.
        builder
            .connectTimeout(2*60+25, TimeUnit.SECONDS)
            .readTimeout(2*60+25, TimeUnit.SECONDS)
            .writeTimeout(2*60+25, TimeUnit.SECONDS)
            .followRedirects(true);
    }

    private static OkHttpClient trustAllClient;
    private static String trustAllClientKey;
    /**
     * Uses the same caching rule as getClient with its own key. It starts from
     * createTrustAllClient's builder, so those SSL settings are kept while timeouts and the proxy
     * are added.
     */
    public static synchronized OkHttpClient getTrustAllClient() {
        if (trustAllClient == null || !StringUtils.equals(trustAllClientKey, getProxyKey())) {
            OkHttpClient.Builder builder = createTrustAllClient().newBuilder();
            applyTimeouts(builder);
            trustAllClient = applyProxy(builder)
                    .build();
            trustAllClientKey = getProxyKey();
        }
        return trustAllClient;
    }

    private static OkHttpClient.Builder applyProxy(OkHttpClient.Builder builder) {
        // Only HTTP-type proxies are set up, and the port falls back to 8080 when none is stored.
        if (Preferences.getBoolean("useproxy", false)) {
            Proxy.Type type = Proxy.Type.HTTP;
            Integer port = Preferences.getInteger("proxyport", 8080);
            builder = builder
                    .proxy(new Proxy(type, new InetSocketAddress(Preferences.getString("proxyhost"), port)));

            // The authenticator is registered only when a proxy user is stored. It reads the
            // credentials again at each challenge, so it sends the values current at that moment,
            // and header() replaces any earlier Proxy-Authorization value.
            if (!StringUtils.isEmpty(Preferences.getString("proxyuser"))) {
                builder.proxyAuthenticator((route, response) -> {
                    // Answer the proxy's challenge with basic credentials.
                    String credential = Credentials.basic(Preferences.getString("proxyuser"), Preferences.getString("proxypassword"));
                    return response.request().newBuilder()
                            .header("Proxy-Authorization", credential)
                            .build();
                });
            }
        }
        return builder;
    }

}
