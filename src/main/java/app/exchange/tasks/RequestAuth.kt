package app.exchange.tasks

import android.content.ContentResolver
import auth.AuthAccount
import com.prilelia.android.foundation.AuthenticationException
import java.io.IOException
import okhttp3.Request

/**
 * Erweitert den Request.Builder, um die OAuth-Authentifizierung hinzuzufügen.
 * 
 * @param account Das AuthAccount-Objekt
 * @param contentResolver Der ContentResolver
 * @return Der Request.Builder mit der hinzugefügten OAuth-Authentifizierung
 */
@Throws(AuthenticationException::class, IOException::class)
fun Request.Builder.addAuthHeader(account: AuthAccount, contentResolver: ContentResolver): Request.Builder {
    // Authentication runs before the token is read so the header carries the token it leaves; both
    // steps may throw AuthenticationException or IOException.
    account.authenticateOAuth2(contentResolver,false)
    return this.addHeader("Authorization", "Bearer ${account.getOauth2accesstoken(contentResolver)}")
}
