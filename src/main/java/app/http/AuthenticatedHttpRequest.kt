/*
 * Extends the plain HTTP request with HTTP authentication from an email and password. The server's
 * challenge chooses between Digest and Basic. It rebuilds the base client with an authenticator
 * and a cache of negotiated authenticators, so later calls on the same client can
 * pre-authenticate.
 */
package app.http

import java.util.concurrent.ConcurrentHashMap
import com.burgstaller.okhttp.AuthenticationCacheInterceptor
import com.burgstaller.okhttp.CachingAuthenticatorDecorator
import com.burgstaller.okhttp.DispatchingAuthenticator
import com.burgstaller.okhttp.basic.BasicAuthenticator
import com.burgstaller.okhttp.digest.CachingAuthenticator
import com.burgstaller.okhttp.digest.Credentials
import com.burgstaller.okhttp.digest.DigestAuthenticator
import okhttp3.OkHttpClient

class AuthenticatedHttpRequest(
    url: String,
    useUnsafeClient: Boolean,
    private val email: String,
    private val password: String
) : HttpRequest(url, useUnsafeClient) {

    /**
     * Builds a new client on every call, starting from the trusting or the normal shared client.
     * Each request method in the base class calls this once, so each request starts with an empty
     * auth cache.
     */
    override fun getHttpClient(): OkHttpClient {
        val builder = if (useUnsafeClient)
            HttpClientFactory.getTrustAllClient().newBuilder()
        else
            HttpClientFactory.getClient().newBuilder()
        // This one map is shared by the decorator, which fills it after a successful challenge,
        // and by the interceptor, which reads it to add credentials before sending.
        val authCache = ConcurrentHashMap<String, CachingAuthenticator>()
        // Both schemes share one Credentials object. The pair is unpacked below by first and
        // second.
        val wrapper = Credentials(email, password).run {
            DigestAuthenticator(this) to BasicAuthenticator(this)
        }
        // The dispatcher picks the authenticator by the challenge scheme name, either "digest" or
        // "basic".
        return builder
            .authenticator(
                DispatchingAuthenticator.Builder()
                    .with("digest", wrapper.first)
                    .with("basic", wrapper.second)
                    .build()
                    .let { CachingAuthenticatorDecorator(it, authCache) })
            .addInterceptor(AuthenticationCacheInterceptor(authCache))
            .build()
    }
}
