package app.exchange.tasks

import microsoft.exchange.webservices.data.core.ExchangeService

/**
 * Diese Klasse verbindet einen Schlüssel mit dem zugehörigen Exchange-Webdienst.
 * 
 * @param cacheKey Der Schlüssel aus Konto, Passwort und URL, zu dem der Dienst gehört
 * @param exchangeService Der Exchange-Webdienst
 */
class ExchangeAccount(
    val cacheKey: String,
    val exchangeService: ExchangeService,
)
