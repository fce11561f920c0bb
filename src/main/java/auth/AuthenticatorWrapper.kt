package auth

import com.burgstaller.okhttp.DispatchingAuthenticator
import com.burgstaller.okhttp.basic.BasicAuthenticator
import com.burgstaller.okhttp.digest.DigestAuthenticator
import okhttp3.Authenticator

/** A user name and password for HTTP authentication (okhttp-digest's credentials). */
typealias Credentials2 = com.burgstaller.okhttp.digest.Credentials

/**
 * Answers a server's Basic or Digest challenge with the credentials (okhttp-digest, as
 * app.http.AuthenticatedHttpRequest does).
 */
class AuthenticatorWrapper(credentials: Credentials2) : Authenticator by DispatchingAuthenticator.Builder()
    .with("digest", DigestAuthenticator(credentials))
    .with("basic", BasicAuthenticator(credentials))
    .build()
