/*
 * A compact SubsettingRow that draws only its text in a smaller layout; its click target and
 * intent still come from SubsettingRow.
 */
package app.preferences;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.prilelia.androidtrial.R;

public class SmallSubsettingRow extends SubsettingRow {
    public SmallSubsettingRow(String text, Class<?> targetClass) {
        super(text, targetClass);
    }

    @Override
    public View getView(int position, View oldView, ViewGroup parent, LayoutInflater inflater) {
        View retval = oldView;
        // Reuses oldView only when its root id matches this layout. Description, icon, font and
        // background are not applied here.
        if (oldView == null || oldView.getId() != R.id.smallsubsettingsrow) {
            retval = inflater.inflate(R.layout.smallsubsettingsrow, parent, false);
        }
        TextView tv = (TextView) retval.findViewById(R.id.text);
        tv.setText(getText());
        return retval;
    }
}
