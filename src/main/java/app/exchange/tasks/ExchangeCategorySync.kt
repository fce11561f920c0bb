package app.exchange.tasks

import com.prilelia.android.model.ExchangeCategory
import com.prilelia.android.persistency.DatabaseHelper
import sync.AttendeeSyncer
import org.apache.commons.lang3.StringUtils
import java.io.ByteArrayInputStream
import java.io.StringReader
import javax.xml.parsers.SAXParserFactory
import microsoft.exchange.webservices.data.core.enumeration.misc.UserConfigurationProperties
import microsoft.exchange.webservices.data.core.enumeration.property.WellKnownFolderName
import microsoft.exchange.webservices.data.property.complex.FolderId
import org.xml.sax.Attributes
import org.xml.sax.InputSource
import org.xml.sax.SAXParseException
import org.xml.sax.helpers.DefaultHandler

/**
 * Diese Klasse synchronisiert Kategorien von einem Exchange-Server.
 * 
 * @param exchangeConnection Die Exchange-Verbindung
 * @param accountId Die ID des Kontos
 * @param accountType Der Typ des Kontos
 */
class ExchangeCategorySync(private val exchangeConnection: ExchangeConnection, val accountId: Int, val accountType: ExchangeCategory.AccountType) {

    @Throws(Exception::class)
    fun sync() {
        // A parse error is logged and ends the sync, so the stored categories stay as they are.
        // Other exceptions propagate.
        val categories = ArrayList<ExchangeCategory>()
        try {
            val factory = SAXParserFactory.newInstance()
            val saxParser = factory.newSAXParser()
            // Categories are read from the CategoryList user configuration of the Calendar folder.
            // createService is called directly, so the per-thread service cache is not used.
            val stream = exchangeConnection.createService().getUserConfiguration("CategoryList", FolderId.getFolderIdFromWellKnownFolderName(WellKnownFolderName.Calendar), UserConfigurationProperties.XmlData)
            saxParser.parse(ByteArrayInputStream(stream.xmlData), CategoryListHandler(categories, this))
        } catch (e: SAXParseException) {
            e.printStackTrace()
            return
        }

        // Stored categories are matched on account id and the ordinal of accountType, so
        // reordering that enum changes which rows match.
        @Suppress("UNCHECKED_CAST") val stored = DatabaseHelper.getInstance().query(ExchangeCategory::class.java, "fkAccount=? AND accountType=?", accountId.toString(), accountType.ordinal.toString()) as List<ExchangeCategory>
        AttendeeSyncer.sync(categories, stored, CategorySyncCallback())
    }

    /**
     * Diese Klasse verarbeitet die XML-Daten von Exchange, um die Kategorien zu extrahieren.
     * 
     * @param list Die Liste der Kategorien
     * @param categorySync Die Kategorien-Synchronisierung
     */
    class CategoryListHandler(private val list: ArrayList<ExchangeCategory>, private val categorySync: ExchangeCategorySync) : DefaultHandler() {
        override fun startElement(uri: String?, localName: String?, qName: String?, attributes: Attributes?) {
            super.startElement(uri, localName, qName, attributes)
            // One category is built per category element. A missing color gives 0, and a
            // non-numeric color throws NumberFormatException.
            if (StringUtils.equals("category", qName) && attributes != null) {
                val colorValue = attributes.getValue("color")
                list.add(ExchangeCategory(categorySync.accountId, categorySync.accountType, attributes.getValue("name"), colorValue?.toInt() ?: 0, attributes.getValue("keyboardShortcut"), attributes.getValue("guid")))
            }
        }

        // Externe Entitäten werden nicht geladen
        override fun resolveEntity(publicId: String?, systemId: String?): InputSource {
            // Every external entity resolves to empty input, so nothing is fetched while parsing.
            return InputSource(StringReader(""))
        }
    }

    /**
     * Diese Klasse führt die Synchronisierung der Kategorien durch.
     */
    class CategorySyncCallback : AttendeeSyncer.AttendeeSyncCallback<ExchangeCategory, ExchangeCategory> {
        override fun add(received: ExchangeCategory) {
            DatabaseHelper.getInstance().save(received)
        }

        override fun remove(inDb: ExchangeCategory) {
            DatabaseHelper.getInstance().delete(inDb)
        }

        override fun isSame(received: ExchangeCategory, inDb: ExchangeCategory): Boolean {
            // Identity is the guid alone, so renames or colour changes become updates, not delete
            // plus insert.
            return received.guid == inDb.guid
        }

        override fun update(received: ExchangeCategory, inDb: ExchangeCategory) {
            // Only colour, shortcut and name are copied; the stored row keeps its own id, account
            // and guid.
            inDb.colorCode = received.colorCode
            inDb.keyboardShortcut = received.keyboardShortcut
            inDb.name = received.name
            DatabaseHelper.getInstance().save(inDb)
        }

    }
}
