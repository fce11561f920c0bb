/*
 * Mirrors one account's categories from the Graph client into the local database. sync converts
 * each fetched category to an ExchangeCategory and loads the stored rows for the same account. It
 * hands both lists to AttendeeSyncer with CategorySyncCallback, which saves new entries, deletes
 * missing ones and updates entries matched by guid.
 */
package com.prilelia.common.exchange

import com.prilelia.android.model.ExchangeCategory
import com.prilelia.android.persistency.DatabaseHelper
import sync.AttendeeSyncer

class GraphCategorySync(private val graphServiceClient: GraphApiClient, private val accountId: Int, private val accountType: ExchangeCategory.AccountType) {

    fun sync() {
        val graphCategories = graphServiceClient.getCategories()
        val received = graphCategories.map {
            // The keyboard shortcut is passed as null, so update also clears the stored shortcut
            // on every matched category.
            ExchangeCategory(accountId, accountType, it.displayName, parsePresetColor(it.color), null, it.id)
        }

        // Filtering on both account id and account type ordinal keeps categories of other account
        // types out of the removal pass.
        val stored = DatabaseHelper.getInstance().query(ExchangeCategory::class.java, "fkAccount=? AND accountType=?", accountId.toString(), accountType.ordinal.toString())
        AttendeeSyncer.sync(received, stored, CategorySyncCallback())
    }

    // Turns a color name such as "preset7" into its number; anything else gives 0
    private fun parsePresetColor(color: String?) : Int {
        if (color?.startsWith("preset") == true) {
            val colorNumber = color.substring(6).toInt()
            // "preset7" yields 7, while "preset30" falls outside 0..24 and yields 0.
            if (colorNumber in 0..24)
                return colorNumber
        }
        return 0
    }

    class CategorySyncCallback : AttendeeSyncer.AttendeeSyncCallback<ExchangeCategory, ExchangeCategory> {
        override fun add(received: ExchangeCategory) {
            DatabaseHelper.getInstance().save(received)
        }

        override fun remove(inDb: ExchangeCategory) {
            DatabaseHelper.getInstance().delete(inDb)
        }

        override fun isSame(received: ExchangeCategory, inDb: ExchangeCategory): Boolean {
            // Only the Graph id is compared, so a renamed category is updated in place rather than
            // deleted and re-added.
            return received.guid == inDb.guid
        }

        override fun update(received: ExchangeCategory, inDb: ExchangeCategory) {
            inDb.colorCode = received.colorCode
            inDb.keyboardShortcut = received.keyboardShortcut
            inDb.name = received.name
            DatabaseHelper.getInstance().save(inDb)
        }

    }
}
