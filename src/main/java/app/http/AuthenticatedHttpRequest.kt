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
        val authCache = ConcurrentHashMap<String, c1.a_2>()
        val wrapper = c1.b_2(email, password).run {
            c1.c_2(this) to b1.a_2(this)
        }
        return builder
            .authenticator(
                a1.f_2.b_2()
                    .b("digest", wrapper.first)
                    .b("basic", wrapper.second)
                    .a()
                    .let { a1.c_2(it, authCache) })
            .addInterceptor(a1.a_2(authCache))
            .build()
    }
}
