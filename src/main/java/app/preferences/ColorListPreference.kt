/*
 * Shows one settings row that previews a group of colors and opens a dialog to edit them. getView
 * builds the row: it applies the stored list font, adds one preview swatch per ColorOption and
 * wires click, long-click and delete handlers. A click runs showColorChooser, which fills a
 * temporary list with one DefaultColorRow per option and shows it in an AlertDialog. When a dialog
 * row reports a change, the list is rebuilt, the dialog adapter is refreshed, and the outer
 * dataChangedListener is called so this row redraws. Every stored value is read and written under
 * calendarId.
 */
package app.preferences

import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.graphics.Color
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.prilelia.android.foundation.DisplayUtils
import com.prilelia.android.model.lists.DataChangedListener
import com.prilelia.android.model.lists.DetailItem
import com.prilelia.android.model.lists.ListEntryAdapter
import com.prilelia.android.persistency.Preferences
import com.prilelia.android.view.ColorPreviewView
import com.prilelia.androidtrial.R

class ColorListPreference(
    private val title: String,
    val dataChangedListener: DataChangedListener,
    private val calendarId: Int?,
    private vararg val entries: ColorOption,
) : DetailItem(title) {

    /**
     * Passes a null calendarId, which then goes unchanged into every Preferences call this row
     * makes.
     */
    constructor(title: String, dataChangedListener: DataChangedListener, vararg entries: ColorOption) :
            this(title, dataChangedListener, null, *entries)

    private fun onRowClick(view: View) {
        onEntryClick(view.context, 0)
    }

    private fun onRowLongClick(view: View): Boolean {
        // Returning true consumes the long press, so it does not also count as a click.
        onEntryLongClick(view.context, 0)
        return true
    }

    override fun onEntryClick(context: Context, position: Int) {
        showColorChooser(context)
    }

    private fun showColorChooser(context: Context) {
        // The list and adapter belong to this one dialog, and the listener below refills this same
        // list instance.
        val tempList = ArrayList<DetailItem>()
        val adapter = ListEntryAdapter(tempList, context)
        val listener = object : DataChangedListener {
            override fun onDataChanged() {
                // The listener passes itself, so rows rebuilt on refresh report their changes back
                // through it too.
                populateEntries(tempList, context, this)
                adapter.notifyDataSetChanged()
                // Notifying the outer listener lets the row that opened the dialog redraw its
                // swatches after a change.
                dataChangedListener.onDataChanged()
            }
        }
        populateEntries(tempList, context, listener)
        AlertDialog.Builder(context)
            .setAdapter(adapter) { dialog, which -> onColorSelected(dialog, which) }
            .show()
    }

    private fun populateEntries(list: ArrayList<DetailItem>, context: Context, listener: DataChangedListener) {
        // Clearing first keeps a refresh from adding the rows a second time.
        list.clear()
        for (option in entries) {
            if (option.colorSource != null) {
                // Options with a colorSource get a row built from that source and do not use
                // propertyName or the stored preference.
                list.add(DefaultColorRow(option.title, option.colorSource, context, listener))
            } else {
                // Default order: provider result, then fallbackValue, then Color.WHITE (0xFFFFFFFF,
                // opaque white as an ARGB int).
                val defaultColor = (option.defaultProvider?.invoke() ?: option.fallbackValue) ?: Color.WHITE
                list.add(DefaultColorRow(calendarId, option.title, option.propertyName, defaultColor, context, listener))
            }
        }
    }

    private fun onColorSelected(dialog: DialogInterface, which: Int) {}

    override fun getView(position: Int, convertView: View?, parent: ViewGroup?, inflater: LayoutInflater): View {
        val convert = inflateEntryView(convertView, parent, inflater)
        val tv = convert.findViewById<TextView>(R.id.settingsrow)
        tv.setTextAppearance(convert.context, android.R.style.TextAppearance_Medium)
        tv.setAutoLinkMask(autoLinkMask)
        tv.text = text
        tv.minimumHeight = 40
        val font = Preferences.getFontSetting(calendarId, "defaultlistfont", "18:0", inflater.context)
        tv.textSize = font.size.toFloat()
        tv.typeface = font.typeface
        applyTextColor(tv)
        // One color per entry, in entry order: the colorSource color if there is one, otherwise
        // the stored preference, with the same default order as populateEntries.
        val colors = entries.map { option ->
            option.colorSource?.color ?: Preferences.getColor(
                calendarId,
                option.propertyName,
                (option.defaultProvider?.invoke() ?: option.fallbackValue) ?: Color.WHITE
            )
        }
        // Swatches from an earlier bind of a recycled view are removed, so the row always shows
        // exactly entries.size swatches.
        convert.findViewById<ViewGroup>(R.id.colorpreviewslayout).removeAllViews()
        for (c in colors) {
            val cp = ColorPreviewView(inflater.context)
            val lp = LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT)
            val density = DisplayUtils.getDensity(inflater.context)
            lp.gravity = Gravity.CENTER
            // The 4 is in dp and is scaled to pixels, so at a density of 2.0 the margin is 8 px.
            lp.rightMargin = (4 * density).toInt()
            cp.layoutParams = lp
            cp.setColor(c)
            convert.findViewById<ViewGroup>(R.id.colorpreviewslayout).addView(cp)
        }

        val a = inflater.context.obtainStyledAttributes(intArrayOf(R.attr.text_background_color))
        // Background comes from the theme's text_background_color attribute, with white when the
        // theme does not set it. The attribute array is recycled straight after the read.
        convert.setBackgroundColor(a.getColor(0, Color.WHITE))
        a.recycle()
        convert.setOnClickListener { v: View -> onRowClick(v) }
        convert.setOnLongClickListener { v: View -> onRowLongClick(v) }
        decorateRow(convert, inflater)
        return convert
    }

    protected fun inflateEntryView(convertView: View?, root: ViewGroup?, inflater: LayoutInflater): View {
        var layout = convertView
        // A recycled view is reused only if its root has the colorlistentrymultiple id. Any other
        // view is replaced by a fresh inflate.
        if (layout == null || layout.id != R.id.colorlistentrymultiple) {
            layout = inflater.inflate(R.layout.colorlistentrymultiple, root, false)
        }
        val delete = layout!!.findViewById<ImageView>(R.id.delete)
        // Delete and hint start hidden on every bind, so a recycled view does not keep a visible
        // delete button from an earlier state.
        delete.visibility = View.GONE
        val hint = layout.findViewById<TextView>(R.id.settingsrowcheckhint)
        hint.visibility = View.GONE

        // The delete button is shown when at least one option has a stored value, even if others
        // are still on their defaults.
        val hasSelection = entries.any { Preferences.hasValue(calendarId, it.propertyName) }
        if (hasSelection) {
            delete.visibility = View.VISIBLE
            delete.setOnClickListener { v: View -> onDeleteClick(v) }
        }
        return layout
    }

    private fun onDeleteClick(view: View?) {
        // Writes null for every option's property, then notifies so the row redraws with default
        // colors.
        entries.forEach { Preferences.setString(calendarId, it.propertyName, null) }
        dataChangedListener.onDataChanged()
    }
}
