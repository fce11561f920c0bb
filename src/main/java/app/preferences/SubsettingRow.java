/*
 * A settings list row that leads somewhere else: to an activity class, a prepared Intent or a
 * click callback, chosen by the constructor. getIntent turns the class into an Intent when one is
 * set, and otherwise hands back the stored intent. onEntryClick runs the base handling and then
 * the callback. getView rebinds the text or styled text, font, minimum height, description,
 * new-feature badge and icon on each call.
 */
package app.preferences;

import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.prilelia.android.foundation.DisplayUtils;
import com.prilelia.android.model.lists.DetailItem;
import com.prilelia.android.persistency.Preferences;
import com.prilelia.androidtrial.R;

public class SubsettingRow extends DetailItem {
    private String description;
    private View.OnClickListener clickListener = null;
    private Class targetClass;
    private Integer iconRes;
    private boolean singleLine;

    public SubsettingRow(String text, String description, Class targetClass) {
        super(text);
        this.description = description;
        this.targetClass = targetClass;
    }

    public SubsettingRow(String text, Class targetClass) {
        super(text);
        this.targetClass = targetClass;
    }

    public SubsettingRow(String text, final String description, View.OnClickListener clickListener) {
        super(text);
        this.description = description;
        this.clickListener = clickListener;
    }

    /**
     * Stores the Intent in the inherited intent field. targetClass stays null, so getIntent
     * returns this Intent unchanged.
     */
    public SubsettingRow(String text, String description, Intent target) {
        super(text);
        this.description = description;
        this.intent = target;
    }

    @Override
    public Intent getIntent(Context context) {
        // targetClass takes priority. With neither a class nor an intent, the inherited intent
        // field is returned as it stands.
        Intent retval = intent;
        if (this.targetClass != null) {
            retval = new Intent(context, this.targetClass);
        }
        return retval;
    }

    /**
     * Other constructors leave iconRes null, which hides the icon in getView.
     */
    public SubsettingRow(String text, Class targetClass, int iconRes) {
        super(text);
        this.targetClass = targetClass;
        this.iconRes = iconRes;
    }

    @Override
    public View getView(int position, View oldView, ViewGroup parent, LayoutInflater inflater) {
        View retval = oldView;
        if (oldView == null || oldView.getId() != R.id.subsettingsrow) {
            retval = inflater.inflate(R.layout.subsettingsrow, parent, false);
        }

        final TextView tv = (TextView) retval.findViewById(R.id.settingsrow);
        tv.setTextAppearance(retval.getContext(), android.R.style.TextAppearance_Medium);
        tv.setAutoLinkMask(getAutoLinkMask());
        // Clears any click handler a recycled view carried and makes the text non-clickable.
        tv.setOnClickListener(null);
        tv.setClickable(false);

        // Fall back to the styled text if there is no plain text
        String text = this.getText();
        if (text != null) {
            tv.setText(text);
        } else {
            tv.setText(this.styledText);
        }
        Preferences.FontSetting font = Preferences.getFontSetting("defaultlistfont", "18:0",  inflater.getContext());
        tv.setTextSize(font.size);
        tv.setTypeface(font.typeface);

        // minHeight is scaled by display density into pixels; for example 48 at density 2.0 gives
        // 96.
        retval.setMinimumHeight((int)(minHeight * DisplayUtils.getDensity(inflater.getContext())));

        decorateRow(retval, inflater);

        // Single-line mode is off unless setSingleLine(true) was called; when it is on, overflow
        // ends in an ellipsis.
        tv.setSingleLine(singleLine);
        tv.setEllipsize(TextUtils.TruncateAt.END);
        applyTextStyle(tv);

        TypedArray typedArray = inflater.getContext().obtainStyledAttributes(new int[]{R.attr.text_background_color});
        int backgroundColor = typedArray.getColor(0, Color.WHITE);
        typedArray.recycle();
        // The background is built by createStateListDrawable from the theme's
        // text_background_color, or white if the theme lacks it. The TypedArray is recycled after
        // the read.
        retval.setBackgroundDrawable(createStateListDrawable(backgroundColor));

        TextView descriptionView = (TextView) retval.findViewById(R.id.settingsdescription);
        if (this.description != null) {
            // The description is parsed as HTML, so any markup in it is rendered and stray angle
            // brackets or ampersands are interpreted.
            descriptionView.setText(Html.fromHtml(this.description));
            descriptionView.setVisibility(View.VISIBLE);
        } else {
            descriptionView.setVisibility(View.GONE);
        }

        View newView = retval.findViewById(R.id.newfunction);
        newView.setVisibility(this.newFunction ? View.VISIBLE : View.GONE);

        ImageView iv = retval.findViewById(R.id.icon);
        if (iconRes != null) {
            iv.setImageResource(iconRes);
            // On the dark theme the icon is tinted white.
            if (!Preferences.isLightTheme()) {
                iv.setColorFilter(Color.WHITE);
            }
            iv.setVisibility(View.VISIBLE);
        } else {
            iv.setVisibility(View.GONE);
        }

        return retval;
    }

    @Override
    public void onEntryClick(Context context, int row) {
        super.onEntryClick(context, row);

        if (clickListener != null) {
            // The callback gets a null View, so it cannot use its argument.
            clickListener.onClick(null);
        }
    }

    public void setSingleLine(boolean singleLine) {
        this.singleLine = singleLine;
    }
}
