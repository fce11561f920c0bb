/*
 * A color row variant whose delete icon and default-color hint show whether the color is
 * overridden. It replaces only createRowView, while the swatch, picker and long-press menu come
 * from DefaultColorRow. An override counts when prefKey has a stored value or when the ColorSource
 * reports a non-default color.
 */
package app.preferences;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.prilelia.android.model.lists.DataChangedListener;
import com.prilelia.android.persistency.Preferences;
import com.prilelia.androidtrial.R;

public class DefaultLabelColorRow extends DefaultColorRow {

    /**
     * settingId scopes the stored key, as in DefaultColorRow.
     */
    public DefaultLabelColorRow(Integer settingId, String text, String prefKey, int defaultColor, Context context, DataChangedListener changeListener) {
        super(settingId, text, prefKey, defaultColor, context, changeListener);
    }

    @Override
    protected View createRowView(View oldView, ViewGroup parent, LayoutInflater inflater) {
        View retval = oldView;
        // Same reuse rule as the parent: keep oldView only if its id is the row layout's root.
        if (oldView == null || oldView.getId() != R.id.colorwithdefaultrow) {
            retval = inflater.inflate(R.layout.colorwithdefaultrow, parent, false);
        }
        ImageView iv = (ImageView) retval.findViewById(R.id.delete);
        iv.setVisibility(View.GONE);

        TextView checkHint = (TextView) retval.findViewById(R.id.settingsrowcheckhint);
        checkHint.setVisibility(View.GONE);

        // && binds tighter than ||. The icon shows when prefKey has a stored value, or when the
        // source reports a non-default color.
        if (this.prefKey != null && Preferences.hasValue(settingId, this.prefKey) || (this.colorSource != null && !this.colorSource.isDefault())) {
            iv.setVisibility(View.VISIBLE);
            // Each clear step is guarded, so the same handler works for key-based and source-based
            // rows.
            iv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (prefKey != null) {
                        Preferences.setValue(settingId, prefKey, null);
                    }
                    if (colorSource != null) {
                        colorSource.clearColor();
                    }
                    changeListener.onDataChanged();
                }
            });
        } else {
            // No override: show the hint with the localized default-color label in parentheses.
            checkHint.setVisibility(View.VISIBLE);
            checkHint.setText("(" + inflater.getContext().getString(R.string.defaultcolor) + ")");
            retval.findViewById(R.id.delete).setVisibility(View.GONE);
        }

        return retval;
    }

    public DefaultLabelColorRow(String text, String prefKey, int defaultColor, Context context, DataChangedListener changeListener) {
        super(text, prefKey, defaultColor, context, changeListener);
    }

    /**
     * With a source, prefKey is null, so only isDefault decides whether the delete icon shows.
     */
    public DefaultLabelColorRow(String text, ColorSource colorSource, Context context, DataChangedListener changeListener) {
        super(text, colorSource, context, changeListener);
    }
}
