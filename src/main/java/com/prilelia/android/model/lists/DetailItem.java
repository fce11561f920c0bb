/*
 * Base row of the detail lists. It holds either plain text or styled text and supplies default
 * behaviour for subclasses to override. A click goes through onEntryClick, which starts whatever
 * getIntent returns; a long click goes through showActions. getView and toEmailString use text
 * when it is set and fall back to styledText. The dialog, activity-result, refresh and decoration
 * hooks do nothing here.
 */
package com.prilelia.android.model.lists;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.text.util.Linkify;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * A row of a detail list showing one line of text. Subclasses draw their own view; a click starts
 * the row's intent, if it has one.
 */
public class DetailItem {

    /**
     * Null for rows built from styled text, in which case getView and toEmailString use
     * styledText.
     */
    private String text;
    /** Opened by a click on the row (see onEntryClick). */
    protected Intent intent;
    /** Shown instead of the plain text when the row was made from styled text. */
    protected CharSequence styledText;
    /**
     * Set together with styledText by the CharSequence constructor and null otherwise.
     */
    protected CharSequence fallbackText;
    /** Minimum row height in dp. */
    protected int minHeight;
    /** Marks a row that presents a new function. */
    protected boolean newFunction;
    private boolean selectable;
    /**
     * Null until setSettingId is called.
     */
    private Integer settingId;

    public DetailItem() {
    }

    public DetailItem(String text) {
        this.text = text;
    }

    /**
     * A String argument picks the String constructor because String is the more specific type.
     * Only a value typed as CharSequence lands here, and it leaves text null.
     */
    public DetailItem(CharSequence styledText) {
        this.styledText = styledText;
        this.fallbackText = styledText;
    }

    public String getText() {
        return text;
    }

    public View getView(int position, View view, ViewGroup group, LayoutInflater inflater) {
        // A new TextView is inflated on every call, with no recycling.
        TextView textView = (TextView) inflater.inflate(android.R.layout.simple_list_item_1, group, false);
        textView.setText(getText() != null ? getText() : styledText);
        return textView;
    }

    public Intent getIntent(Context context) {
        return intent;
    }

    /** Starts the row's intent, if it has one. */
    public void onEntryClick(Context context, int position) {
        // Goes through getIntent, so subclasses that build their intent on demand are started as
        // well. A null intent makes the click do nothing.
        Intent i = getIntent(context);
        if (i != null) {
            context.startActivity(i);
        }
    }

    /**
     * A long click only offers the row's actions and never starts the intent.
     */
    public void onEntryLongClick(Context context, int position) {
        showActions(context, position);
    }

    /** Offers the row's actions; a plain row has none. */
    public void showActions(Context context, int position) {
    }

    public void performAction(Context context, int which) {
    }

    public Dialog createDialog(int id, Activity activity) {
        return null;
    }

    public void prepareDialog(int id, Dialog dialog) {
    }

    public void handleActivityResult(int requestCode, Intent data) {
    }

    /** Reloads what the row shows; a plain row holds nothing to reload. */
    public void refresh() {
    }

    public String toEmailString(Context context) {
        // String.valueOf turns a null styledText into the text "null".
        return getText() != null ? getText() : String.valueOf(styledText);
    }

    /**
     * Every class shown here keeps type 0.
     */
    public int getItemType() {
        return 0;
    }

    public boolean isSelectable() {
        return selectable;
    }

    public void setSelectable(boolean selectable) {
        this.selectable = selectable;
    }

    /**
     * The value goes into minHeight, so it is in the same unit as that field.
     */
    public void setRowHeight(int rowHeight) {
        this.minHeight = rowHeight;
    }

    public Integer getSettingId() {
        return settingId;
    }

    public void setSettingId(Integer settingId) {
        this.settingId = settingId;
    }

    /**
     * Both link kinds are combined, so web addresses and email addresses are both linked wherever
     * this mask is applied.
     */
    public int getAutoLinkMask() {
        return Linkify.WEB_URLS | Linkify.EMAIL_ADDRESSES;
    }

    /** Styles a row's text; the colour comes from applyTextColor. */
    public void applyTextStyle(TextView textView) {
        applyTextColor(textView);
    }

    /** Keeps the layout's text colour. */
    public void applyTextColor(TextView textView) {
    }

    /** Hook for rows to add to their view after it is bound; a plain row adds nothing. */
    public void decorateRow(View view, LayoutInflater inflater) {
    }

    /** A row background: the given colour, grey while pressed or selected. */
    public StateListDrawable getBackground(Integer colorBackground) {
        StateListDrawable d = new StateListDrawable();
        Drawable pressed = new ColorDrawable(Color.LTGRAY);
        // Order matters here. A StateListDrawable uses the first entry that matches, and the empty
        // state set matches every state, so the default colour has to come after the pressed and
        // selected entries.
        d.addState(new int[]{android.R.attr.state_pressed}, pressed);
        d.addState(new int[]{android.R.attr.state_selected}, pressed);
        // A null colour falls back to white.
        d.addState(new int[]{}, new ColorDrawable(colorBackground != null ? colorBackground : Color.WHITE));
        return d;
    }

    /**
     * The int is boxed and passed on, so getBackground never receives null from here.
     */
    public StateListDrawable createStateListDrawable(int colorBackground) {
        return getBackground(colorBackground);
    }

    /** Left and right padding of the row, in pixels (the grouped detail design sets 48). */
    private int padding;

    public void setPadding(int padding) {
        this.padding = padding;
    }

    /** A click on the row in a list screen, before the screen opens the row's intent; a plain row does nothing. */
    public void onClick(Activity activity, int position) {
    }
}
