package auth

import com.burgstaller.okhttp.DispatchingAuthenticator
import com.burgstaller.okhttp.basic.BasicAuthenticator
import com.burgstaller.okhttp.digest.Credentials
import com.burgstaller.okhttp.digest.DigestAuthenticator
import okhttp3.Authenticator

/**
 * Answers a server's Basic or Digest challenge with the credentials (okhttp-digest, as
 * app.http.AuthenticatedHttpRequest does).
 */
class AuthenticatorWrapper(credentials: Credentials) : Authenticator by DispatchingAuthenticator.Builder()
    .with("digest", DigestAuthenticator(credentials))
    .with("basic", BasicAuthenticator(credentials))
    .build()
