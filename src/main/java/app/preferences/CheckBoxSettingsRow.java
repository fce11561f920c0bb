/*
 * Builds a preferences row with a title and a checkbox bound to a CheckedChangeListener that reads
 * and stores the setting. getView fills a recycled or new view, restores the checked state, and
 * routes each toggle through handleCheckChange. That method updates the preference and may show a
 * warning, after which the listener refreshes the accessibility descriptions. Rows can be
 * disabled, given a description line, or sized by a height in dp. The static helpers pick the
 * checkbox drawable from the theme and from the task checkbox style preference, and
 * CalendarSettingsRow reuses them.
 */
package app.preferences;

import android.app.AlertDialog;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Handler;
import android.text.Spannable;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityManager;
import android.widget.CheckBox;
import android.widget.Checkable;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.prilelia.android.foundation.DisplayUtils;
import com.prilelia.android.foundation.TextUtils;
import com.prilelia.android.model.lists.CheckedChangeListener;
import com.prilelia.android.model.lists.DetailItem;
import com.prilelia.android.persistency.Preferences;
import com.prilelia.android.view.MyCheckBox;
import com.prilelia.androidtrial.R;

import app.eventview.DayViewType;

/**
 * Erzeugt ein Preferences-Element mit Text und CheckBox.
 * 
 */
public class CheckBoxSettingsRow extends DetailItem  {

	/**
	 * Preferences-Datenobjekt (Value/Key).
	 */
	protected CheckedChangeListener pref;
	/**
	 * Disables the checkbox and renders the title as disabled text.
	 */
	private boolean disabled;
	
	public CheckBoxSettingsRow(String rowTitle, CheckedChangeListener pref) {
		super(rowTitle);
		this.pref = pref;
	}
	


	public CheckBoxSettingsRow(Spannable rowTitle, CheckedChangeListener pref) {
		super(rowTitle);
		this.pref = pref;
	}


	/**
	 * Zeigt etwas für Warnungen an,
	 * die beim Einschalten der Option kommen.
	 */
	protected String warningMessage;
	/**
	 * Created on the constructing thread, so posted warnings run on that thread's looper.
	 */
	protected Handler handler = new Handler();
	protected String description;
	protected int layoutId = R.layout.settingsrowcheckbox;
	protected int checkBoxId = R.id.settingsrowcheckbox;
	/**
	 * Minimum height in dp; getView multiplies it by the display density, so 65 at density 2.0
	 * gives 130 px.
	 */
	protected int rowHeight = 65;
	protected boolean boldText;

	/**
	 * Returns the resource id of the theme's standard multiple-choice indicator drawable.
	 */
	public static int getMultipleChoiceIndicator(Context context) {
		TypedValue ta = new TypedValue();
	    context.getTheme().resolveAttribute(android.R.attr.listChoiceIndicatorMultiple, ta, true);
	    return ta.resourceId;
	}

	public static int getTaskCheckboxDrawable(Context context, boolean withExtraListIcon, boolean black) {
		// Reads the style from "tasksdisplaycheckbox". When that is unset, the default is 3 under
		// the ANDROID5 design style and 0 otherwise. For example, with the ANDROID5 style, a light
		// theme and withExtraListIcon true, the result is tasklistcheckboxa5color. Any style other
		// than 1 or 3 falls back to the theme indicator.
		int taskListCheckboxStyle=Preferences.getInt("tasksdisplaycheckbox", Preferences.getEnumPreference(DayViewType.values(), "designstyle", 0)==DayViewType.ANDROID5?3:0);
		int taskCheckDrawable;
		switch (taskListCheckboxStyle) {
		case 1:
			taskCheckDrawable=R.drawable.tasklistcheckbox;
			break;
		case 3:
			if (Preferences.isLightTheme()) {
				taskCheckDrawable=withExtraListIcon?R.drawable.tasklistcheckboxa5color:(black ? R.drawable.tasklistcheckboxa5white : R.drawable.tasklistcheckboxa5);
			} else {
				taskCheckDrawable=withExtraListIcon?R.drawable.tasklistcheckboxa5color_dark:(black ? R.drawable.tasklistcheckboxa5black : R.drawable.tasklistcheckboxa5_dark);
			}
			break;
		default:
		case 0:
			taskCheckDrawable=getMultipleChoiceIndicator(context);
			break;
		}
		return taskCheckDrawable;
	}

	/**
	 * Passes the change to the preference first. Then, only when a warning is set and the box was
	 * turned on, it posts the warning dialog through the handler.
	 */
	public void handleCheckChange(final Context context, boolean isChecked, Checkable checkBox) {
		pref.onCheckedChanged(isChecked, checkBox);
		
		if (warningMessage!=null && isChecked) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					AlertDialog.Builder builder = new AlertDialog.Builder(context);
					builder.setTitle(R.string.warning);
					builder.setMessage(warningMessage);
					builder.setPositiveButton(R.string.ok, null);
					builder.show();
				}
			});
			
		}		
	}
	
	@Override
	public View getView(int index, View convertView,
			ViewGroup parent,  final LayoutInflater inflater) {
		// A recycled view is reused only when its root id equals checkBoxId; any other view is
		// replaced with a fresh inflation of layoutId.
		if (convertView==null || convertView.getId()!=checkBoxId) {
			convertView = inflater.inflate( 
				layoutId, 
				parent, false);
		}
		
		final View checkBoxView=convertView.findViewById(R.id.settingsrowcheck);
		if (checkBoxView instanceof MyCheckBox) {
			MyCheckBox chb=(MyCheckBox)checkBoxView; 
        	chb.setOnCheckedChangeListener(null);
        	chb.setChecked(pref.isChecked());
        	chb.setOnCheckedChangeListener(new MyCheckBox.OnCheckedChangeListener() {
				
				public void onCheckedChanged(final Context context, boolean isChecked, MyCheckBox checkBox) {
					handleCheckChange(context, isChecked, checkBox);
					
					checkBox.setContentDescription(buildContentDescription(context));
					// Assumes the checkbox sits two levels below a view group that contains the
					// title, so the title's description can be kept in step.
					TextView tv=(TextView) ((ViewGroup)checkBox.getParent().getParent()).findViewById(R.id.settingsrow);
					tv.setContentDescription(buildContentDescription(context));
				}
			});
        	chb.setContentDescription(buildContentDescription(inflater.getContext()));
        	chb.setEnabled(!disabled);
			chb.setFocusable(false);
		} else {
			CheckBox chb=(CheckBox)checkBoxView; 
        	// The old listener is removed before the stored state is restored, so setChecked does
        	// not report it as a user change.
        	chb.setOnCheckedChangeListener(null);
        	chb.setChecked(pref.isChecked());
        	chb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				
				public void onCheckedChanged(CompoundButton arg0, boolean isChecked) {
					handleCheckChange(arg0.getContext(), isChecked, arg0);
					
					arg0.setContentDescription(buildContentDescription(arg0.getContext()));
					TextView tv=(TextView) ((ViewGroup)arg0.getParent().getParent()).findViewById(R.id.settingsrow);
					tv.setContentDescription(buildContentDescription(arg0.getContext()));
				}
			});
        	chb.setContentDescription(buildContentDescription(inflater.getContext()));
        	chb.setButtonDrawable(CheckBoxSettingsRow.getTaskCheckboxDrawable(inflater.getContext(), true, false));
        	chb.setEnabled(!disabled);
			chb.setFocusable(false);
		}
		
		TextView text = (TextView) convertView
				.findViewById(R.id.settingsrow);
		
		String title=this.getText();
		
		if (title!=null) {
			if (disabled) {
				text.setText(TextUtils.toDisabledText(title));
			} else {
				text.setText(title);
			}
		} else {
			// With no title, fallbackText is used; the disabled styling applies only to a real
			// title.
			text.setText(fallbackText);
		}
			
		text.setContentDescription(buildContentDescription(inflater.getContext()));
		
		float displayDensity = DisplayUtils.getDensity(convertView.getContext());
		int height = (int) (this.getRowHeight() * displayDensity);
		convertView.setMinimumHeight(height);
		
		// Schriftart setzen
		Preferences.FontSetting fs=Preferences.getFontSetting("defaultlistfont", "18:0", inflater.getContext());
		text.setTextSize(fs.size);
		if (boldText) {
			text.setTypeface(Typeface.DEFAULT_BOLD);
		} else {
			text.setTypeface(fs.typeface);
		}
		applyTextStyle(text);
		
		decorateRow(convertView, inflater);

	    // Same theme lookup as the calendar row: text background color, defaulting to white,
	    // recycled after use.
	    TypedArray ta = inflater.getContext().obtainStyledAttributes(new int[] { R.attr.text_background_color });
	    
	    convertView.setBackgroundDrawable(createStateListDrawable(ta.getColor(0, Color.WHITE)));

	    ta.recycle();

		TextView descriptionView = (TextView) convertView.findViewById(R.id.settingsdescription);
		if (descriptionView!=null) {
			if (description!=null) {
				descriptionView.setText(description);
				descriptionView.setVisibility(View.VISIBLE);
			} else {
				descriptionView.setVisibility(View.GONE);
			}			
		}
		
		final AccessibilityManager am = (AccessibilityManager) inflater.getContext().getSystemService(Context.ACCESSIBILITY_SERVICE);
		// With accessibility enabled, tapping anywhere on the row toggles the checkbox, which in
		// turn fires the listener and handleCheckChange.
		if (am.isEnabled()) {
			convertView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					if (checkBoxView instanceof MyCheckBox) {
						MyCheckBox c=(MyCheckBox)checkBoxView;
						c.setChecked(!c.isChecked());
					} else {
						CheckBox c=(CheckBox)checkBoxView;
						c.setChecked(!c.isChecked());
					}
				}
			});
		}
		
	    return convertView;
	}
	
	/**
	 * Erzeugt Text für den ContentDescription: "... ist an/aus".
	 * @return Text.
	 */
	private CharSequence buildContentDescription(Context context) {
		// Reads the preference's current state on each call; the change listeners call it after
		// handleCheckChange, so it reports the new value.
		return getText()+" "+context.getString(pref.isChecked()?R.string.isturnedon:R.string.isturnedoff);
	}

	protected int getRowHeight() {
		return rowHeight;
	}

	public void setPref(CheckedChangeListener pref) {
		this.pref = pref;
	}



	public void setDescription(String description) {
		this.description = description;
	}

	public void setDisabled(boolean disabled) {
		this.disabled = disabled;
	}

	@Override
	public void setRowHeight(int rowHeight) {
		this.rowHeight = rowHeight;
	}
}
