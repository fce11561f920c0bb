/*
 * Keeps items split into a visible part and a hidden part, each in an order the user picks, and
 * saves both as JSON key arrays under a preferences key. The constructor restores the saved order
 * by matching keys against the given items, then appends default items missing from both parts.
 * setupView shows both parts in a ReorderEditView, separated by a header. Every edit is read back,
 * with the header's position deciding visibility, and saved again.
 */
package com.prilelia.android.controller

import android.app.Activity
import android.content.Context
import android.os.Bundle
import com.prilelia.android.controller.viewcontrollers.ReorderEditView
import com.prilelia.android.model.lists.DetailItem
import com.prilelia.android.model.lists.PlainHeaderItem
import com.prilelia.android.model.lists.ReorderableEntry
import com.prilelia.android.persistency.Preferences
import com.prilelia.androidtrial.R
import org.codehaus.jackson.JsonNode
import org.codehaus.jackson.map.ObjectMapper
import org.json.JSONArray
import org.json.JSONObject

/**
 * A generic class of items that can be reordered using an [ReorderEditView].
 */
open class ReorderableList<T : ReorderableItem>(

        /**
         * User preferences name when saving the order.
         */
        private val propertyName: String, items: List<T>, defaultVisibleItems: List<T>,
        defaultInvisibleItems: List<T>) {

    /**
     * List of items that are visible (by default and by order).
     */
    private var visibleItems = ArrayList<T>()

    /**
     * List of items that are invisible (by default and by order).
     */
    private var invisibleItems = ArrayList<T>()

    /**
     * The view list is read top to bottom. Entries above the first PlainHeaderItem become visible
     * and those below become hidden, while other DetailItem kinds are skipped. For example, [A, B,
     * header, C] gives visible [A, B] and hidden [C].
     */
    private fun syncFromEditView(reorderedListView: ReorderEditView, reordered: ReorderableList<T>) {
        val list: List<DetailItem> = reorderedListView.getList()

        // Update the backing data (visible and invisible items).
        val visibleItems = ArrayList<T>()
        // New lists replace the old ones, so a list obtained earlier from getVisibleItems does not
        // see the change.
        val invisibleItems = ArrayList<T>()
        var visible = true
        for (entry in list) {
            if (entry is ReorderableEntry) {
                @Suppress("UNCHECKED_CAST")
                val item = entry.getItem() as T
                if (visible) {
                    visibleItems.add(item)
                } else {
                    invisibleItems.add(item)
                }
            } else if (entry is PlainHeaderItem) {
                // Items below the header are hidden.
                visible = false
            }
        }

        // Store the new order.
        reordered.visibleItems = visibleItems
        reordered.invisibleItems = invisibleItems

        // Each change is saved at once, so the preference always matches what the view shows.
        reordered.save()
    }

    /**
     * This replaces the activity's content view. The header is added even when nothing is hidden,
     * so items can still be dragged below it.
     */
    fun setupView(activity: Activity, savedInstanceState: Bundle?) {
        activity.setContentView(R.layout.reorderedit)

        val itemview = activity.findViewById<ReorderEditView>(R.id.listview)

        val listitems = ArrayList<DetailItem>()
        for (visibleItem in visibleItems) {
            val item = ReorderableEntry(visibleItem, activity.getString(visibleItem.getTitleResId()))
            listitems.add(item)
        }
        val header: PlainHeaderItem = PlainHeaderItem(
                activity.getString(R.string.entriesbelowlinearehidden)
        )
        listitems.add(header)
        for (invisibleItem in invisibleItems) {
            val item = ReorderableEntry(invisibleItem, activity.getString(invisibleItem.getTitleResId()))
            listitems.add(item)
        }
        itemview.setList(listitems)
        // On every change the listener rebuilds both parts from the whole list.
        itemview.setDataChangedListener { syncFromEditView(itemview, this@ReorderableList) }

        // The current order is written right away, so the preference key exists even if the user
        // never edits anything.
        this.save()
    }

    /**
     * Save the current settings to the preferences.
     */
    fun save() {
        // The stored shape is {"visible":[keys],"invisible":[keys]}, for example
        // {"visible":["a","b"],"invisible":["c"]}.
        val o = JSONObject()
        val visible = JSONArray()
        for (visibleItem in visibleItems) {
            visible.put(visibleItem.getKey())
        }
        o.put("visible", visible)
        val invisible = JSONArray()
        for (invisibleItem in invisibleItems) {
            invisible.put(invisibleItem.getKey())
        }
        o.put("invisible", invisible)
        Preferences.setString(propertyName, o.toString())
    }

    /**
     * @return The items that are currently visible (by default and in order).
     */
    fun getVisibleItems(): ArrayList<T> {
        // Returns the live internal list, not a copy.
        return visibleItems
    }

    /**
     * Property initializers and init blocks run in declaration order, so both lists already exist
     * here.
     */
    init {
        // Load initial values from preferences.
        val data = Preferences.getString(propertyName)
        if (data != null) {
            val tree: JsonNode = ObjectMapper().readTree(data)
            for (item in tree["visible"]) {
                // Saved keys that match no current item are dropped, and when several items share
                // a key, the first one wins.
                val candidates = items.filter { it.getKey() == item.textValue }
                val foundItem = candidates.firstOrNull()
                if (foundItem != null) {
                    visibleItems.add(foundItem)
                }
            }
            for (item in tree["invisible"]) {
                val candidates = items.filter { it.getKey() == item.textValue }
                val foundItem = candidates.firstOrNull()
                if (foundItem != null) {
                    invisibleItems.add(foundItem)
                }
            }

            // Add default items that are missing from the saved order.
            for (defaultVisibleItem in defaultVisibleItems) {
                if (!visibleItems.contains(defaultVisibleItem) && !invisibleItems.contains(defaultVisibleItem)) {
                    visibleItems.add(defaultVisibleItem)
                }
            }
            for (defaultInvisibleItem in defaultInvisibleItems) {
                if (!visibleItems.contains(defaultInvisibleItem) && !invisibleItems.contains(defaultInvisibleItem)) {
                    invisibleItems.add(defaultInvisibleItem)
                }
            }
        } else {
            // With nothing saved, the defaults are used as given.
            visibleItems.addAll(defaultVisibleItems)
            invisibleItems.addAll(defaultInvisibleItems)
        }
    }

    companion object {
        /**
         * Retrieves the labels for a list of objects.
         */
        @JvmStatic
        fun getLabels(context: Context, items: List<ReorderableItem>): Array<CharSequence> {
            // Labels keep the order of the items, so index i of the result belongs to items[i].
            val labels: List<CharSequence> = items.map { context.getString(it.getTitleResId()) }
            return labels.toTypedArray()
        }
    }
}
