/*
 * Wraps another DetailItem, and every overridden method except getView passes straight to it.
 * getView puts the inner row into a grabber layout that is inflated for each call. The constructor
 * marks the inner item selectable. Because activity results, dialogs, text and refreshes all go to
 * the inner item, the wrapper can stand in for it in a list.
 */
package com.prilelia.android.model.lists

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.graphics.drawable.StateListDrawable
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import com.prilelia.androidtrial.R

/**
 * Wraps a [DetailItem] in a row with a grabber.
 */
class GrabberListRowEntry(val innerListRowEntry: DetailItem) : DetailItem() {
    init {
        // The inner item is made selectable once, when the wrapper is built.
        innerListRowEntry.isSelectable = true
    }

    override fun getItemType(): Int {
        return innerListRowEntry.getItemType()
    }

    override fun getBackground(colorBackground: Int?): StateListDrawable {
        return innerListRowEntry.getBackground(colorBackground)
    }

    override fun getIntent(context: Context): Intent? {
        return innerListRowEntry.getIntent(context)
    }

    override fun handleActivityResult(requestCode: Int, data: Intent?) {
        innerListRowEntry.handleActivityResult(requestCode, data)
    }

    override fun getView(position: Int, view: View?, group: ViewGroup?, inflater: LayoutInflater): View {
        // A new wrapper is inflated on every call, so the view passed in for reuse is ignored.
        // With attachToRoot false, adding the wrapper to the group is left to the caller.
        val wrapperView = inflater.inflate(R.layout.grabberwrapperlistrowentry, group, false)
        val wrappedView = innerListRowEntry.getView(position, wrapperView, group, inflater)
        // A width of 0 with weight 1 lets the inner row fill all the horizontal space its siblings
        // in the linear layout leave free.
        val params = LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f)
        params.gravity = Gravity.CENTER
        // Index 0 puts the inner row before any children the layout already holds.
        wrapperView.findViewById<LinearLayout>(R.id.linearlayout).addView(wrappedView, 0, params)
        return wrapperView
    }

    override fun performAction(context: Context, which: Int) {
        innerListRowEntry.performAction(context, which)
    }

    override fun createDialog(id: Int, activity: Activity): Dialog {
        return innerListRowEntry.createDialog(id, activity)
    }

    override fun prepareDialog(id: Int, dialog: Dialog) {
        innerListRowEntry.prepareDialog(id, dialog)
    }

    override fun applyTextStyle(textView: TextView) {
        innerListRowEntry.applyTextStyle(textView)
    }

    override fun toEmailString(context: Context): String {
        return innerListRowEntry.toEmailString(context)
    }

    override fun getText(): String {
        return innerListRowEntry.text;
    }

    override fun refresh() {
        innerListRowEntry.refresh()
    }

}
