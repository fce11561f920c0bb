/*
 * Builds and reuses Exchange Web Services clients for one account. createService sets the proxy
 * from preferences and then the credentials: an OAuth token if the auth account has one, which
 * also forces the Office 365 endpoint, otherwise account and password. It then sets the URL from
 * the endpoint, or from a cached or fresh autodiscover result. execute keeps one service per
 * thread, keyed by account, password and endpoint, and renews the OAuth credentials before each
 * call. It rebuilds the service when the key differs or a ServiceRequestException is thrown.
 */
package app.exchange.tasks

import android.content.ContentResolver
import com.prilelia.android.persistency.Preferences
import auth.AuthAccount
import com.prilelia.android.foundation.DebugLog
import org.apache.commons.lang3.StringUtils
import java.net.URI
import java.util.Collections
import java.util.Locale
import microsoft.exchange.webservices.data.autodiscover.IAutodiscoverRedirectionUrl
import microsoft.exchange.webservices.data.core.ExchangeService
import microsoft.exchange.webservices.data.core.WebProxy
import microsoft.exchange.webservices.data.core.enumeration.misc.ExchangeVersion
import microsoft.exchange.webservices.data.core.exception.service.remote.ServiceRequestException
import microsoft.exchange.webservices.data.credential.WebCredentials
import microsoft.exchange.webservices.data.credential.WebProxyCredentials
import microsoft.exchange.webservices.data.property.complex.FolderId

/**
 * Diese Klasse repräsentiert einen Exchange-Client
 * 
 * @param account Der Name des Exchange-Kontos
 * @param password Das Passwort des Exchange-Kontos
 * @param endpointUrl Die URL des Exchange-Dienstes
 * @param authAccount Das Authentifizierungskonto des Exchange-Kontos
 */
class ExchangeClient(
    val account: String?, 
    private val password: String?, 
    val endpointUrl: String?,
    private var authAccount: AuthAccount,
    private var contentResolver: ContentResolver
): ExchangeConnection {

    /**
     * Diese Funktion gibt die Ordner-ID für einen bestimmten Ordner zurück
     * 
     * @param idurl Die URL des Ordners
     * @return Die Ordner-ID
     */
    fun toFolderId(idurl: String): FolderId {
        // If an ExchangeFolderName entry has a url equal to idurl, its well-known folder is used;
        // otherwise idurl itself is taken as the raw folder id.
        return ((
                    ExchangeFolderName.entries.firstOrNull { it.url == idurl })?.folderName)
                ?.let { folderName -> FolderId.getFolderIdFromWellKnownFolderName(folderName) }
                ?: FolderId(idurl)
    }

    companion object {
        /**
         * Holds one service per thread, so threads never share an ExchangeService instance;
         * execute compares the stored key because a thread may serve different clients over time.
         */
        private val serviceCache = ThreadLocal<ExchangeAccount>()
        /**
         * Maps account name to its discovered EWS URL for every client in the process; this file
         * only adds entries, so each account runs autodiscover once unless two threads race on the
         * first lookup.
         */
        private val autodiscoverCache = Collections.synchronizedMap(HashMap<String, URI>())

        /**
         * Diese Funktion führt eine Autodiscover-Suche für einen bestimmten Benutzernamen durch
         * 
         * @param service Der Exchange-Webdienst
         * @param username Der Benutzername
         * @param validateRedirectionUrlCallback Der Callback, der bei der Validierung einer Umleitungs-URL aufgerufen wird
         */
        @Throws(Exception::class)
        fun autodiscover(service: ExchangeService, username: String?, validateRedirectionUrlCallback: IAutodiscoverRedirectionUrl) {
            // Addresses ending in @outlook.com, in any letter case, skip the autodiscover protocol
            // and get the fixed outlook.com URL; the callback is still called with that URL.
            if (username?.lowercase(Locale.getDefault())?.endsWith("@outlook.com") == true) {
                service.url = URI("https://outlook.com/EWS/Exchange.asmx")
                validateRedirectionUrlCallback.autodiscoverRedirectionUrlValidationCallback(service.url.toString())
            } else {
                service.autodiscoverUrl(username, validateRedirectionUrlCallback)
            }
        }
    }

    /**
     * Diese Funktion führt eine Funktion aus, die den Exchange-Webdienst verwendet
     * 
     * @param run Die auszuführende Funktion
     * @return Das Ergebnis der Funktion
     */
    fun <T> execute(run: (ExchangeService) -> T): T {
        // The password is part of the key, so changing only the password makes the next call build
        // a new service.
        val cacheKey = "$account,$password,$endpointUrl"
        // On a thread's first call the service is created here; its key then matches below, so the
        // OAuth step also runs right after creation.
        if (serviceCache.get() == null) {
            val exchangeService = createService()
            serviceCache.set(ExchangeAccount(cacheKey, exchangeService))
        }

        try {
            val sc = serviceCache.get()
            if (sc != null && sc.cacheKey == cacheKey) {
                // With a stored token, authenticateOAuth2 runs first and the token is read again,
                // so a reused service gets the latest token instead of the one it was built with.
                val accessToken = authAccount.getOauth2accesstoken(contentResolver)
                if (accessToken != null) {
                    authAccount.authenticateOAuth2(contentResolver, false)
                    val newAccessToken = authAccount.getOauth2accesstoken(contentResolver)
                    sc.exchangeService.credentials = OAuthCredentials(newAccessToken)
                }

                return run.invoke(sc.exchangeService)
            } else {
                // The key differs, so this thread last served other settings; the replacement gets
                // its credentials from createService.
                val service = createService()
                serviceCache.set(ExchangeAccount(cacheKey, service))

                return run.invoke(service)
            }
        } catch (e: ServiceRequestException) {
            // Any ServiceRequestException, including one thrown inside run, leads to a new service
            // and one retry, so run can execute twice; a failure in the retry propagates.
            val service = createService()
            serviceCache.set(ExchangeAccount(cacheKey, service))

            return run.invoke(service)
        }
    }

    /**
     * Diese Funktion erstellt eine neue Instanz des Exchange-Webdienstes
     * 
     * @return Die Instanz des Exchange-Webdienstes
     */
    override fun createService(): ExchangeService {
        val service = ExchangeService(ExchangeVersion.Exchange2010_SP2)
        // proxyport is parsed with toInt, so a non-numeric value throws NumberFormatException; a
        // blank proxyuser gives a proxy without credentials.
        if (Preferences.getBoolean("useproxy", false)) {
            service.webProxy =
                WebProxy(
                    Preferences.getString("proxyhost"),
                    Preferences.getString("proxyport").toInt(),
                    if (StringUtils.isBlank(Preferences.getString("proxyuser"))) {
                        null
                    } else {
                        WebProxyCredentials(
                            Preferences.getString("proxyuser"),
                            Preferences.getString("proxypassword"),
                            Preferences.getString("proxydomain")
                        )
                    }
                )
        }
        var endpoint = endpointUrl
        
        val accessToken = authAccount.getOauth2accesstoken(contentResolver)
        if (accessToken != null) {
            authAccount.authenticateOAuth2(contentResolver, false)
            val newAccessToken = authAccount.getOauth2accesstoken(contentResolver)
            service.credentials = OAuthCredentials(newAccessToken)
            // An OAuth account always uses this URL, which replaces endpointUrl and skips
            // autodiscover.
            endpoint = "https://outlook.office365.com/EWS/Exchange.asmx"
        } else {
            service.credentials = WebCredentials(account, password)
        }
        
        if (!StringUtils.isBlank(endpoint)) {
            service.url = URI.create(endpoint)
        } else {
            // Autodiscover runs only when no endpoint is set; the cache is keyed by account name,
            // not by password.
            if (autodiscoverCache.containsKey(account)) {
                DebugLog.log("Exchange autodiscovery skipped")
                service.url = autodiscoverCache[account]
            } else {
                DebugLog.log("Exchange autodiscovery started")
                // Nur Umleitungs-URLs mit HTTPS werden akzeptiert
                autodiscover(service, account, IAutodiscoverRedirectionUrl { redirectionUrl ->
                    redirectionUrl?.lowercase(Locale.ROOT)?.startsWith("https://") == true
                })
                // Storing the result lets later services for this account skip discovery; account
                // must be non-null here or !! throws.
                autodiscoverCache[account!!] = service.url
                DebugLog.log("Exchange autodiscovery finished")
            }
        }
        return service
    }
}
