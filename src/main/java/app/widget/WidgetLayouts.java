/*
 * Constants naming two layout resources by their R ids, for the widget code to share.
 */
package app.widget;

import com.prilelia.androidtrial.R;

/** The layouts a list widget shows for a missing row and while it loads. */
public class WidgetLayouts {
    public static final int EMPTY = R.layout.widget_empty;
    public static final int LOADING = R.layout.widget_loading;
}
