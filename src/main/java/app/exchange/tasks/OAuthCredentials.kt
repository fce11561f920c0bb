/*
 * EWS calls prepareWebRequest on each request it sends, and this sets the Authorization header
 * from the token given at construction.
 */
package app.exchange.tasks

import microsoft.exchange.webservices.data.core.request.HttpWebRequest
import microsoft.exchange.webservices.data.credential.ExchangeCredentials

/** EWS credentials of an OAuth 2 account: each request carries its access token as a bearer token. */
class OAuthCredentials(private val accessToken: String?) : ExchangeCredentials() {
    override fun prepareWebRequest(request: HttpWebRequest) {
        request.headers["Authorization"] = "Bearer $accessToken"
    }
}
