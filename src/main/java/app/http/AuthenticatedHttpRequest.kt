package app.http

import java.util.concurrent.ConcurrentHashMap
import okhttp3.OkHttpClient

class AuthenticatedHttpRequest(
    url: String,
    useUnsafeClient: Boolean,
    private val email: String,
    private val password: String
) : HttpRequest(url, useUnsafeClient) {

    override fun getHttpClient(): OkHttpClient {
        val builder = if (useUnsafeClient)
            HttpClientFactory.getTrustAllClient().newBuilder()
        else
            HttpClientFactory.getClient().newBuilder()
        val authCache = ConcurrentHashMap<String, com.burgstaller.okhttp.digest.CachingAuthenticator>()
        val wrapper = com.burgstaller.okhttp.digest.Credentials(email, password).run {
            com.burgstaller.okhttp.digest.DigestAuthenticator(this) to com.burgstaller.okhttp.basic.BasicAuthenticator(this)
        }
        return builder
            .authenticator(
                com.burgstaller.okhttp.DispatchingAuthenticator.Builder()
                    .with("digest", wrapper.first)
                    .with("basic", wrapper.second)
                    .build()
                    .let { com.burgstaller.okhttp.CachingAuthenticatorDecorator(it, authCache) })
            .addInterceptor(com.burgstaller.okhttp.AuthenticationCacheInterceptor(authCache))
            .build()
    }
}
