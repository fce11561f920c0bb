/*
 * Shows a labelled color swatch for a setting and lets the user change the color in three ways. A
 * tap opens a color picker, and a long press offers reset to default, typed red, green and blue
 * values and, when allowed, transparent. The color lives either in a ColorSource or, when none is
 * given, in Preferences under prefKey scoped by settingId, with defaultColor as the fallback when
 * nothing is stored. The picker, reset and transparent paths each choose between the source and
 * Preferences, then notify changeListener so the owning list can redraw. Subclasses override
 * createRowView to change the row shell.
 */
package app.preferences;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.prilelia.android.model.DialogUtils;
import com.prilelia.android.model.lists.ColorPickerDialog;
import com.prilelia.android.model.lists.ColorPickerViewDragDrop;
import com.prilelia.android.model.lists.DataChangedListener;
import com.prilelia.android.model.lists.DetailItem;
import com.prilelia.android.persistency.Preferences;
import com.prilelia.android.view.ColorPreviewView;
import com.prilelia.androidtrial.R;

import java.util.ArrayList;
import java.util.List;

public class DefaultColorRow extends DetailItem {

    protected String prefKey;
    private int defaultColor;
    private Context context;
    protected DataChangedListener changeListener;
    private boolean transparentAllowed;
    /**
     * Null unless the settingId constructor ran; it is passed unchanged to each Preferences call.
     */
    protected Integer settingId;
    /**
     * When non-null, color reads and the picker and long-press writes go to this source instead of
     * Preferences.
     */
    protected ColorSource colorSource;
    /**
     * Lets a row edit a color kept outside Preferences. isDefault is consulted by subclasses, and
     * clearColor drops the override.
     */
    public interface ColorSource {
        void setColor(int color);
        int getColor();
        boolean isDefault();
        void clearColor();
    }

    public DefaultColorRow(Integer settingId, String text, String prefKey, int defaultColor, Context context, DataChangedListener changeListener) {
        // Chains to the key-based constructor first, so settingId is assigned after the other
        // fields.
        this(text, prefKey, defaultColor, context, changeListener);
        this.settingId = settingId;
    }

    protected View createRowView(View oldView, ViewGroup parent, LayoutInflater inflater) {
        View retval = oldView;
        // Reuses oldView only when its id shows it is this layout's root; otherwise inflates a
        // fresh row.
        if (oldView == null || oldView.getId() != R.id.colorwithdefaultrow) {
            retval = inflater.inflate(R.layout.colorwithdefaultrow, parent, false);
        }
        // The delete icon and hint start hidden on every bind, because a recycled row may still
        // show them.
        ImageView iv = (ImageView) retval.findViewById(R.id.delete);
        iv.setVisibility(View.GONE);

        TextView checkHint = (TextView) retval.findViewById(R.id.settingsrowcheckhint);
        checkHint.setVisibility(View.GONE);

        // A stored value means the default is overridden. The delete icon clears it by storing
        // null, then calls changeListener without a null check.
        if (Preferences.getValue(settingId, prefKey) != null) {
            iv.setVisibility(View.VISIBLE);
            iv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Preferences.setValue(DefaultColorRow.this.settingId, prefKey, null);
                    changeListener.onDataChanged();
                }
            });
        }

        return retval;
    }

    @Override
    public View getView(int position, View oldView, ViewGroup parent, LayoutInflater inflater) {
        View retval = createRowView(oldView, parent, inflater);

        final TextView tv = (TextView) retval.findViewById(R.id.settingsrow);
        tv.setTextAppearance(retval.getContext(), android.R.style.TextAppearance_Medium);
        tv.setAutoLinkMask(getAutoLinkMask());
        tv.setText(this.getText());
        tv.setMinimumHeight(40);

        // The row font comes from the defaultlistfont setting, with 18:0 passed as its default
        // string.
        Preferences.FontSetting font = Preferences.getFontSetting(this.settingId, "defaultlistfont", "18:0",  inflater.getContext());
        tv.setTextSize(font.size);
        tv.setTypeface(font.typeface);
        applyTextStyle(tv);

        ImageView imageView = (ImageView) retval.findViewById(R.id.imageview);
        imageView.setVisibility(View.GONE);

        int color;
        // Uses the same source-or-preferences read as onEntryClick and the hex editor; with
        // Preferences, an unset key yields defaultColor.
        if (colorSource != null) {
            color = colorSource.getColor();
        } else {
            color = Preferences.getColor(this.settingId, prefKey, defaultColor);
        }

        ColorPreviewView cpv = (ColorPreviewView) retval.findViewById(R.id.colorpreviewview);
        cpv.setColor(color);

        // Background color
        TypedArray typedArray = inflater.getContext().obtainStyledAttributes(new int[]{R.attr.text_background_color});
        int backgroundColor = typedArray.getColor(0, Color.WHITE);
        typedArray.recycle();
        retval.setBackgroundColor(backgroundColor);

        // Position is always 0 here, and both handlers ignore it.
        retval.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onEntryClick(v.getContext(), 0);
            }
        });

        retval.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                onEntryLongClick(v.getContext(), 0);
                return true;
            }
        });

        decorateRow(retval, inflater);

        return retval;
    }

    /**
     * Key-based constructor: the color is read from Preferences under prefKey, with defaultColor
     * as the fallback.
     */
    public DefaultColorRow(String text, String prefKey, int defaultColor, Context context, DataChangedListener changeListener) {
        super(text);
        this.prefKey = prefKey;
        this.defaultColor = defaultColor;
        this.context = context;
        this.changeListener = changeListener;
    }

    /**
     * Source-based constructor: prefKey and defaultColor stay unset, so every color read in this
     * class comes from colorSource.
     */
    public DefaultColorRow(String text, ColorSource colorSource, Context context, DataChangedListener changeListener) {
        super(text);
        this.colorSource = colorSource;
        this.context = context;
        this.changeListener = changeListener;
    }

    /**
     * Adds a third, transparent item to the long-press menu.
     */
    public void setTransparentAllowed(boolean transparentAllowed) {
        this.transparentAllowed = transparentAllowed;
    }

    /**
     * Shared write path for the picker and the hex editor. It stores the new color in the source
     * or in Preferences, then notifies changeListener if there is one.
     */
    private class PickerListener implements ColorPickerViewDragDrop.ColorChangedListener {
        @Override
        public void colorChanged(int newcolor) {
            if (colorSource != null) {
                colorSource.setColor(newcolor);
            } else {
                Preferences.setColor(DefaultColorRow.this.settingId, prefKey, newcolor);
            }
            if (changeListener != null) {
                changeListener.onDataChanged();
            }
        }
    }

    @Override
    public void onEntryClick(Context context, int position) {
        int color;
        if (colorSource != null) {
            color = colorSource.getColor();
        } else {
            color = Preferences.getColor(this.settingId, prefKey, defaultColor);
        }

        // The dialog uses the context given at construction, not the one from the click.
        new ColorPickerDialog(this.context, new PickerListener(), color).show();
    }

    @Override
    public void onEntryLongClick(Context context, int position) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        List<String> options = new ArrayList<String>();
        options.add(context.getString(R.string.defaultcolor));
        options.add(context.getString(R.string.entercolorvalues));
        // Menu indexes match the switch below: 0 resets, 1 opens numeric entry and 2 sets
        // transparent. Index 2 exists only when transparentAllowed is set.
        if (transparentAllowed) {
            options.add(context.getString(R.string.transparent));
        }
        builder.setItems(options.toArray(new CharSequence[options.size()]), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case 0:
                        if (colorSource != null) {
                            colorSource.clearColor();
                        } else {
                            // Storing null removes the override, so reads fall back to
                            // defaultColor. A ColorSource clears its own override.
                            Preferences.setValue(settingId, prefKey, null);
                        }
                        if (changeListener != null) {
                            changeListener.onDataChanged();
                        }
                        break;

                    case 1:
                        AlertDialog.Builder builder = new AlertDialog.Builder(context);
                        final View v = LayoutInflater.from(context).inflate(R.layout.hexeditor, null);

                        // Prefills the editor with the current color's channels as decimal text
                        // from 0 to 255; for example 0xFF336699 shows 51, 102 and 153.
                        final int color;
                        if (colorSource != null) {
                            color = colorSource.getColor();
                        } else {
                            color = Preferences.getColor(settingId, prefKey, defaultColor);
                        }

                        final EditText redText = (EditText) v.findViewById(R.id.hex1);
                        redText.setText(String.valueOf(Color.red(color)));
                        final EditText greenText = (EditText) v.findViewById(R.id.hex2);
                        greenText.setText(String.valueOf(Color.green(color)));
                        final EditText blueText = (EditText) v.findViewById(R.id.hex3);
                        blueText.setText(String.valueOf(Color.blue(color)));


                        builder.setView(v);
                        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                try {
                                    // Color.rgb sets alpha to 255, so a color saved this way is
                                    // opaque even if it was transparent before.
                                    int newcolor = Color.rgb(Integer.parseInt(redText.getText().toString()),
                                                                Integer.parseInt(greenText.getText().toString()),
                                                                Integer.parseInt(blueText.getText().toString()));
                                    new PickerListener().colorChanged(newcolor);
                                } catch (NumberFormatException e) {
                                    e.printStackTrace();
                                    DialogUtils.showMessage(context, context.getString(R.string.pleaseentercorrectnumbers));
                                }
                            }
                        });
                        builder.setNegativeButton(R.string.cancel, null);
                        builder.show();
                        break;

                    case 2:
                        if (colorSource != null) {
                            // Writes full transparency through the same source-or-preferences
                            // choice as the picker, then notifies.
                            colorSource.setColor(Color.TRANSPARENT);
                        } else {
                            Preferences.setColor(settingId, prefKey, Color.TRANSPARENT);
                        }
                        if (changeListener != null) {
                            changeListener.onDataChanged();
                        }
                        break;
                }
            }
        });

        builder.show();
    }

}
