/*
 * An AlertDialog wrapping a ColorPickerViewDragDrop set to a starting colour; OK reports the
 * picker's colour to the listener, and Cancel just closes the dialog.
 */
package com.prilelia.android.model.lists;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import com.prilelia.androidtrial.R;

/**
 * A dialog with a colour field; OK hands the picked colour to the listener.
 */
public class ColorPickerDialog extends AlertDialog {

    public ColorPickerDialog(Context context, final ColorPickerViewDragDrop.ColorChangedListener listener, int color) {
        super(context);
        final ColorPickerViewDragDrop picker = new ColorPickerViewDragDrop(context, color);
        setView(picker);
        setButton(BUTTON_POSITIVE, context.getString(R.string.ok), new OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Reads the colour at click time, so the last pick counts.
                listener.colorChanged(picker.getColor());
            }
        });
        // A null listener still closes the dialog, and the colour listener is not called.
        setButton(BUTTON_NEGATIVE, context.getString(R.string.cancel), (OnClickListener) null);
    }
}
