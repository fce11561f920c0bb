/*
 * Wraps one URL in blocking OkHttp calls that return the response body as text. Headers set with
 * putHeader are copied into every request built later. Every verb follows the same path: build the
 * request, fetch the client (subclasses may swap it), execute synchronously, log the URL, check
 * the status, then read and close the body. A non-2xx status becomes an HttpStatusException that
 * carries the code.
 */
package app.http

import android.util.Log
import java.io.IOException
import java.net.ProtocolException
import java.nio.charset.Charset
import java.util.logging.Logger
import com.prilelia.android.foundation.DebugLog
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response

open class HttpRequest(private val url: String, val useUnsafeClient: Boolean) {
    /**
     * Header values keyed by name. A second putHeader with the same key replaces the first, so
     * each name is sent once.
     */
    private val headers = HashMap<String, String>()

    constructor(url: String) : this(url, false)

    /**
     * On failure the error body is read for logging, the body is closed, and an exception carrying
     * the reason phrase and code is thrown. For example, a 404 yields "Not Found: 404".
     */
    private fun checkResponse(response: Response) {
        if (!response.isSuccessful) {
            Logger.getGlobal().warning("Error: ${response.body?.string()}")
            response.body?.close()
            throw HttpStatusException("${response.message}: ${response.code}", response.code)
        }
    }

    /**
     * Like checkResponse, but the error body is not logged and the message omits the code. On
     * success the still-open response goes back to get, which closes it.
     */
    private fun executeGet(): Response {
        val requestUrl = getUrl()
        val call = getHttpClient().newCall(
            newRequestBuilder().get().url(requestUrl).build()
        )
        val response = call.execute()
        // Logging comes after execute, so URLs whose call threw are never logged.
        logUrl(requestUrl)

        if (!response.isSuccessful) {
            response.body?.close()
            throw HttpStatusException(response.message, response.code)
        }
        return response
    }

    private fun getUrl(): String = url

    private fun logUrl(url: String) {
        Log.d("AppRequest", url)
    }

    /**
     * Always decodes as UTF-8, whatever charset the response declares. The finally block closes
     * the body even if reading throws.
     */
    private fun readBody(response: Response): String? {
        return try {
            response.body?.source()?.readString(Charset.forName("utf-8"))
        } finally {
            response.body?.close()
        }
    }

    /**
     * Sends a text body with an arbitrary verb; propfind uses it. The content type is parsed
     * leniently, so an unparsable type gives a body with no media type.
     */
    private fun sendWithMethod(contentType: String, body: String, method: String): String? {
        val requestUrl = getUrl()
        val call = getHttpClient().newCall(
            newRequestBuilder()
                .method(method, body.toRequestBody(contentType.toMediaTypeOrNull()))
                .url(requestUrl)
                .build()
        )
        val response = call.execute()
        logUrl(requestUrl)
        checkResponse(response)
        return readBody(response)
    }

    /**
     * Returns this so that calls can be chained.
     */
    fun putHeader(key: String, value: String): HttpRequest {
        headers[key] = value
        return this
    }

    /**
     * Sends a caller-built body with any verb name.
     */
    fun sendRequest(method: String, requestBody: RequestBody): String? {
        val requestUrl = getUrl()
        val call = getHttpClient().newCall(
            newRequestBuilder()
                .method(method, requestBody)
                .url(requestUrl)
                .build()
        )
        val response = call.execute()
        logUrl(requestUrl)
        checkResponse(response)
        return readBody(response)
    }

    @Throws(IOException::class)
    fun delete(): String? {
        val requestUrl = getUrl()
        val call = getHttpClient().newCall(
            newRequestBuilder().delete().url(requestUrl).build()
        )
        val response = call.execute()
        logUrl(requestUrl)
        checkResponse(response)
        return readBody(response)
    }

    /**
     * Open so that subclasses can add to each request. Headers are copied on every call, so later
     * putHeader changes affect later requests.
     */
    open fun newRequestBuilder(): Request.Builder {
        val requestBuilder = Request.Builder()
        for (entry in headers.entries) {
            requestBuilder.addHeader(entry.key, entry.value)
        }
        return requestBuilder
    }

    /**
     * Chooses the all-trusting client when the flag is set.
     */
    open fun getHttpClient(): OkHttpClient =
        if (useUnsafeClient) HttpClientFactory.getTrustAllClient() else HttpClientFactory.getClient()

    @Throws(HttpStatusException::class)
    fun get(): String? {
        val response = executeGet()
        return readBody(response)
    }

    fun post(requestBody: RequestBody): String? {
        val requestUrl = getUrl()
        val call = getHttpClient().newCall(
            newRequestBuilder().post(requestBody).url(requestUrl).build()
        )
        val response = call.execute()
        logUrl(requestUrl)
        checkResponse(response)
        return readBody(response)
    }

    @Throws(IOException::class)
    fun postJson(jsonBody: String): String? =
        post(jsonBody.toRequestBody("application/json".toMediaTypeOrNull()))

    @Throws(IOException::class)
    fun propfind(contentType: String, body: String): String? =
        sendWithMethod(contentType, body, "PROPFIND")

    /**
     * A 204 signalled by an exception during execute returns "". It comes either as an
     * HttpStatusException with code 204 or as a ProtocolException whose message starts with "HTTP
     * 204 ". Any other exception is rethrown, and other ProtocolExceptions are logged first.
     */
    @Throws(IOException::class)
    fun put(requestBody: RequestBody): String? {
        val requestUrl = getUrl()
        val response = newRequestBuilder().put(requestBody).url(requestUrl).build().let { request ->
            try {
                getHttpClient().newCall(request).execute()
            } catch (e: HttpStatusException) {
                // if status is 204, it's fine and we can ignore the exception
                if (e.statusCode != 204) {
                    throw e
                }
                e.printStackTrace()
                // Returns from put itself, not only from the let lambda, so no logging or status
                // check follows.
                return ""
            } catch (e: ProtocolException) {
                if (e.localizedMessage == null || !e.localizedMessage!!.startsWith("HTTP 204 ")) {
                    DebugLog.log("ProtocolException: ${e.localizedMessage}")
                    throw e
                }
                e.printStackTrace()
                return ""
            }
        }
        logUrl(requestUrl)
        checkResponse(response)
        return readBody(response)
    }

    @Throws(IOException::class)
    fun putJson(jsonBody: String): String? =
        put(jsonBody.toRequestBody("application/json".toMediaTypeOrNull()))
}
