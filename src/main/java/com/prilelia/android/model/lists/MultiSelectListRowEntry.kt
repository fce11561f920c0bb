package com.prilelia.android.model.lists

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import com.prilelia.android.model.CalendarItem
import com.prilelia.android.persistency.CalendarData
import com.prilelia.androidtrial.R
import java.util.Date

/**
 * This wraps another list entry (e.g. an event) inside a list with a checkbox, so that the user
 * can select several entries.
 *
 * @param entry The entry we wrap.
 * @param simpleEventOrTask The simple event or task that is wrapped to see whether it's editable.
 * @param listener The listener that is informed about the item's selected state.
 * @param checked Is the checkbox checked?
 */
class MultiSelectListRowEntry(private val entry: ListEntry,
                              private val simpleEventOrTask: CalendarItem,
                              private val listener: MultiSelectListener,
                              private var checked: Boolean,
                              private val calendarData: CalendarData) : DetailItem(), DayStartAware {

    init {
        entry.isSelectable = true;
    }

    override fun getView(position: Int, view: View?, group: ViewGroup?, inflater: LayoutInflater): View {
        val mainView = inflater.inflate(R.layout.multiselectwrapper, group, false)!!
        // Null is passed so the wrapped entry always builds a fresh view instead of reusing one.
        val wrappedView = entry.getView(position, null, group, inflater)
        // The wrapped view must not take focus or clicks, so taps reach the list row and the
        // checkbox.
        wrappedView.isFocusable = false;
        wrappedView.isClickable = false;
        val wrapperLinearLayout = mainView.findViewById<ViewGroup>(R.id.multiselectwrapperlinearlayout)
        wrapperLinearLayout.addView(wrappedView, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
        val editable = simpleEventOrTask.isEditable(calendarData)
        val checkBox = mainView.findViewById<CheckBox>(R.id.checkbox)
        // INVISIBLE rather than GONE keeps the checkbox's space, so editable and read-only rows
        // stay aligned.
        checkBox.visibility = if (editable) CheckBox.VISIBLE else CheckBox.INVISIBLE
        // A read-only item never shows as checked, even if it was passed in as checked.
        checkBox.isChecked = checked && editable
        checkBox.setOnCheckedChangeListener { buttonView, isChecked ->
            this@MultiSelectListRowEntry.checked = isChecked
            listener.onItemCheckedChanged(simpleEventOrTask, isChecked)
        }
        return mainView
    }

    override fun getDayStart(): Date {
        return entry.getDayStart()
    }

}
