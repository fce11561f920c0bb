package app.exchange.tasks

import microsoft.exchange.webservices.data.core.ExchangeService

/**
 * Diese Klasse verbindet einen Schlüssel mit dem zugehörigen Exchange-Webdienst.
 * 
 * @param account Der Schlüssel aus Konto, Passwort und URL, zu dem der Dienst gehört
 * @param exchangeService Der Exchange-Webdienst
 */
class ExchangeAccount(
    val account: String,
    val exchangeService: ExchangeService,
)
